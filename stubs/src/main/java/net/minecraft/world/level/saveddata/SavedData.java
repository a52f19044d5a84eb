// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.saveddata;

import java.io.File;
import java.io.IOException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

 public abstract CompoundTag m_7176_(CompoundTag tag);
 public void m_77762_() { dirty = true; }
    /** save(File): gzip NBT {data: save(...), DataVersion} when dirty, as vanilla writes data/<name>.dat. */
    public void m_77757_(File file) {
        if (!dirty) return;
        CompoundTag root = new CompoundTag();
        root.m_128365_("data", m_7176_(new CompoundTag()));
        root.m_128405_("DataVersion", 3465);
        try {
            file.getParentFile().mkdirs();
            NbtIo.m_128944_(root, file);
        } catch (IOException e) {
            System.err.println("Could not save data " + this + ": " + e);
        }
        dirty = false;
    }
 protected SavedData() {}
}
