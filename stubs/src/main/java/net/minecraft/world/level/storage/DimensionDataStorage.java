// Stand-in for net.minecraft.world.level.storage.DimensionDataStorage (Minecraft/Forge/mod API, not the real one): called members only.
// SavedData by name, read from and written to <dataFolder>/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.util.*;
import java.util.function.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    /** computeIfAbsent: the cached data, else loaded from its file with `loader`, else a new one from `factory`. */
    @SuppressWarnings("unchecked")
 public synchronized <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            File file = new File(dataFolder, name + ".dat");
            if (file.exists()) {
                try {
                    data = loader.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (Exception e) {
                    System.err.println("Error loading saved data " + name + ": " + e);
                }
            }
            if (data == null) data = factory.get();
            cache.put(name, data);
        }
        return data;
    }
    /** save(): writes every dirty data. */
    public synchronized void m_78151_() {
        cache.forEach((name, data) -> data.m_77757_(new File(dataFolder, name + ".dat")));
    }
}
