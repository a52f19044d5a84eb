// Stand-in for net.minecraftforge.registries.GameData (Forge, not the real one): the world's registry snapshot. A world
// records the ids of its registries' entries (registries.dat, gzip NBT); ids a later start no longer has are posted
// as MissingMappingsEvent; remapped ones become aliases of their target (Forge remaps them the same way).
package net.minecraftforge.registries;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameData {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameData.class);
    /**
     * Forge keeps its registry snapshot inside level.dat; this stub writes a separate file.
     */
    private static final String FILE = "registries.dat";

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void postMissingMappings(Path worldDir) {
        File file = worldDir.resolve(FILE).toFile();
        if (!file.exists()) return;
        CompoundTag snapshot;
        try {
            snapshot = NbtIo.m_128937_(file);
        } catch (IOException e) {
            LOGGER.error("Could not read {}", file, e);
            return;
        }
        List<MissingMappingsEvent.Mapping<?>> missing = new ArrayList<>();
        // Only the four registries in ForgeRegistries.ALL are checked, where Forge checks every
        // registry it manages.
        for (ForgeRegistry<?> registry : ForgeRegistries.ALL) {
            ListTag ids = snapshot.m_128437_(registry.getRegistryKey().m_135782_().toString(), 8);
            for (int i = 0; i < ids.size(); i++) {
                ResourceLocation id = ResourceLocation.parse(ids.m_128778_(i));
                if (!registry.containsKey(id)) missing.add(new MissingMappingsEvent.Mapping(registry.getRegistryKey(), id));
            }
        }
        if (missing.isEmpty()) return;
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(missing));
        for (MissingMappingsEvent.Mapping<?> m : missing) {
            if (m.getTarget() != null) {
                alias(m);
                LOGGER.info("Remapped {} to {}", m.getKey(), m.getTarget());
            }
            else LOGGER.warn("Missing registry entry {}: left out of the world", m.getKey());
        }
    }

    /** Writes the ids every registry holds now. */
    public static void saveSnapshot(Path worldDir) {
        CompoundTag snapshot = new CompoundTag();
        for (ForgeRegistry<?> registry : ForgeRegistries.ALL) {
            ListTag ids = new ListTag();
            for (Object value : registry) ids.add(StringTag.m_129297_(keyOf(registry, value).toString()));
            snapshot.m_128365_(registry.getRegistryKey().m_135782_().toString(), ids);
        }
        try {
            Files.createDirectories(worldDir);
            NbtIo.m_128944_(snapshot, worldDir.resolve(FILE).toFile());
        } catch (IOException e) {
            LOGGER.error("Could not write the registry snapshot", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> void alias(MissingMappingsEvent.Mapping<V> m) {
        for (ForgeRegistry<?> registry : ForgeRegistries.ALL)
            if (registry.getRegistryKey().equals(m.registryStandIn())) ((ForgeRegistry<V>) registry).aliasStandIn(m.getKey(), m.getTarget());
    }

    @SuppressWarnings("unchecked")
    private static <V> ResourceLocation keyOf(ForgeRegistry<V> registry, Object value) { return registry.getKey((V) value); }
}
