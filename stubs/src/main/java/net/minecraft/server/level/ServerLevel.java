// Stand-in for net.minecraft.server.level.ServerLevel (Minecraft/Forge/mod API, not the real one): called members only.
// The launcher's overworld: a Level with the server, SavedData under <world>/data and the chunk cache. Its changed blocks
// and non-player entities are saved to <world>/region-standin/{blocks,entities}.dat (gzip NBT, not the region format).
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.registries.ForgeRegistries;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkCache = new ServerChunkCache(this);
    private final Set<Long> forcedChunks = new HashSet<>();
    private final File blocksFile, entitiesFile;
    private ListTag pendingEntities; // saved entities not yet back in the level

    public ServerLevel(MinecraftServer server, Path worldDir) {
        // Always the overworld; the game's ServerLevel takes its dimension key as a constructor
        // argument.
        super(Level.f_46428_, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(worldDir.resolve("data").toFile());
        // Bootstrap: the vanilla blocks, items and entity types register themselves into their registries.
        Objects.requireNonNull(Blocks.f_50016_); Objects.requireNonNull(Items.f_42411_); Objects.requireNonNull(EntityType.f_20513_);
        blocksFile = worldDir.resolve("region-standin/blocks.dat").toFile();
        entitiesFile = worldDir.resolve("region-standin/entities.dat").toFile();
        CompoundTag blocks = read(blocksFile);
        ListTag palette = blocks.m_128437_("palette", 10);
        long[] pos = blocks.m_128467_("pos");
        int[] states = blocks.m_128465_("state");
        for (int i = 0; i < pos.length && i < states.length; i++)
            restoreBlockStandIn(BlockPos.m_122022_(pos[i]), StructureTemplate.readState(palette.m_128728_(states[i])));
        pendingEntities = read(entitiesFile).m_128437_("entities", 10);
    }
    private static CompoundTag read(File f) {
        try {
            return f.exists() ? NbtIo.m_128937_(f) : new CompoundTag();
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + f, e);
        }
    }

    /** Saved entities join on the level's first tick, as vanilla's entity manager loads them in the level tick. */
    @Override public void tickStandIn() {
        ListTag pending = pendingEntities;
        pendingEntities = null;
        if (pending != null) for (int i = 0; i < pending.size(); i++) loadEntity(pending.m_128728_(i));
        super.tickStandIn();
    }
 public MinecraftServer m_7654_() { return server; }
 public Iterable<Entity> m_8583_() { return entitiesStandIn(); }
 public Entity m_8791_(UUID id) { return entityByUuidStandIn(id); }
 public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entitiesStandIn()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }
 public boolean m_7967_(Entity e) { return super.m_7967_(e); }
 public DimensionDataStorage m_8895_() { return dataStorage; }
 /**
  * Ignores the position; the game derives it from the world difficulty, day time, moon phase and
  * the chunk's inhabited time.
  */
 public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(); }
 public ServerChunkCache m_7726_() { return chunkCache; }
 public Entity getEntity(UUID id) { return m_8791_(id); }
    /** setChunkForced: a forced chunk is loaded (chunks never unload here); true when the forced set changed. */
    public boolean m_8602_(int cx, int cz, boolean add) {
        long key = (long) cx << 32 | (cz & 0xFFFFFFFFL);
        if (add) loadChunkStandIn(cx, cz);
        // The forced set lives only in memory, where the game keeps it in saved data that survives
        // a restart.
        synchronized (forcedChunks) { return add ? forcedChunks.add(key) : forcedChunks.remove(key); }
    }
    /** Writes the dirty SavedData (the server posts LevelEvent.Save before), the changed blocks and the entities. */
    public void saveStandIn() {
        dataStorage.m_78151_();
        CompoundTag blocks = new CompoundTag();
        ListTag palette = new ListTag();
        Map<BlockState, Integer> index = new HashMap<>();
        Map<Long, BlockState> changed = new HashMap<>(changedBlocksStandIn());
        long[] pos = new long[changed.size()];
        int[] states = new int[changed.size()];
        int n = 0;
        for (Map.Entry<Long, BlockState> b : changed.entrySet()) {
            pos[n] = b.getKey();
            states[n++] = index.computeIfAbsent(b.getValue(), s -> { palette.add(writeState(s)); return palette.size() - 1; });
        }
        blocks.m_128365_("palette", palette);
        blocks.putLongArray("pos", pos);
        blocks.m_128385_("state", states);
        ListTag entities = pendingEntities != null ? pendingEntities.copy() : new ListTag();
        for (Entity e : entitiesStandIn()) if (!(e instanceof Player) && e.m_6084_()) entities.add(saveEntity(e));
        CompoundTag root = new CompoundTag();
        root.m_128365_("entities", entities);
        try {
            Files.createDirectories(blocksFile.toPath().getParent());
            NbtIo.m_128944_(blocks, blocksFile);
            NbtIo.m_128944_(root, entitiesFile);
        } catch (IOException e) {
            System.err.println("Could not save the level to " + blocksFile.getParent() + ": " + e);
        }
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static CompoundTag writeState(BlockState s) {
        CompoundTag t = new CompoundTag(), props = new CompoundTag();
        t.m_128359_("Name", s.m_60734_().idStandIn);
        s.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), ((Property) p).m_6940_(v)));
        if (!props.m_128456_()) t.m_128365_("Properties", props);
        return t;
    }

    /** Type, UUID, place, flags, tags, persistent (Forge) data; living: health, max health, equipment; mobs: NoAI. */
    private static CompoundTag saveEntity(Entity e) {
        // Far fewer fields than the game's entity save, which also writes motion, fire, air,
        // custom name, passengers and each type's own data, and keeps position and rotation in Pos
        // and Rotation lists.
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString());
        t.m_128362_("UUID", e.m_20148_());
        t.m_128347_("X", e.m_20185_()); t.m_128347_("Y", e.m_20186_()); t.m_128347_("Z", e.m_20189_());
        t.m_128350_("Yaw", e.m_146908_()); t.m_128350_("Pitch", e.m_146909_());
        t.m_128379_("Silent", e.m_20067_()); t.m_128379_("NoGravity", e.m_20068_());
        t.m_128379_("Invulnerable", e.m_20147_()); t.m_128379_("Invisible", e.m_20145_());
        ListTag tags = new ListTag();
        for (String tag : e.m_19880_()) tags.add(StringTag.m_129297_(tag));
        t.m_128365_("Tags", tags);
        t.m_128365_("ForgeData", e.getPersistentData().copy());
        if (e instanceof LivingEntity l) {
            t.m_128350_("Health", l.m_21223_());
            // Only the base value; the game saves every attribute with its modifiers.
            t.m_128347_("MaxHealth", l.m_21051_(Attributes.f_22276_).m_22115_());
            // Keyed by slot name with an int Count; the game writes ArmorItems and HandItems lists
            // with a byte Count.
            CompoundTag equipment = new CompoundTag();
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                ItemStack stack = l.m_6844_(slot);
                if (stack.m_41619_()) continue;
                CompoundTag item = new CompoundTag();
                item.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString());
                item.m_128405_("Count", stack.m_41613_());
                if (stack.m_41783_() != null) item.m_128365_("tag", stack.m_41783_().copy());
                equipment.m_128365_(slot.name(), item);
            }
            t.m_128365_("Equipment", equipment);
        }
        if (e instanceof Mob m) { t.m_128379_("NoAI", m.m_21525_()); t.m_128379_("PersistenceRequired", m.m_21532_()); }
        return t;
    }
    /** Re-creates a saved entity with its UUID and adds it, so EntityJoinLevelEvent fires as on a chunk load. */
    private void loadEntity(CompoundTag t) {
        // Through Forge's registries, as /give, so ids remapped on a MissingMappingsEvent resolve.
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(t.m_128461_("id")));
        // Built empty from the type and filled field by field; the game builds the entity from its
        // whole tag.
        Entity e = type == null ? null : type.m_20615_(this);
        if (e == null) return;
        e.m_20084_(t.m_128342_("UUID"));
        e.m_7678_(t.m_128459_("X"), t.m_128459_("Y"), t.m_128459_("Z"), t.m_128457_("Yaw"), t.m_128457_("Pitch"));
        e.m_20225_(t.m_128471_("Silent")); e.m_20242_(t.m_128471_("NoGravity"));
        e.m_20331_(t.m_128471_("Invulnerable")); e.m_6842_(t.m_128471_("Invisible"));
        ListTag tags = t.m_128437_("Tags", 8);
        for (int i = 0; i < tags.size(); i++) e.m_20049_(tags.m_128778_(i));
        e.getPersistentData().m_128391_(t.m_128469_("ForgeData"));
        if (e instanceof LivingEntity l) {
            l.m_21051_(Attributes.f_22276_).m_22100_(t.m_128459_("MaxHealth"));
            CompoundTag equipment = t.m_128469_("Equipment");
            for (String slot : equipment.m_128431_()) {
                CompoundTag item = equipment.m_128469_(slot);
                var it = ForgeRegistries.ITEMS.getValue(ResourceLocation.parse(item.m_128461_("id")));
                if (it == null) continue;
                ItemStack stack = new ItemStack(it, item.m_128451_("Count"));
                if (item.m_128441_("tag")) stack.m_41751_(item.m_128469_("tag"));
                l.m_8061_(EquipmentSlot.valueOf(slot), stack);
            }
            l.m_21153_(t.m_128457_("Health"));
        }
        if (e instanceof Mob m) { m.m_21557_(t.m_128471_("NoAI")); if (t.m_128471_("PersistenceRequired")) m.m_21530_(); }
        m_7967_(e);
    }
}
