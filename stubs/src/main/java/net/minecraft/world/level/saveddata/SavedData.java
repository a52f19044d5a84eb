// Stand-in for net.minecraft.world.level.saveddata.SavedData (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.saveddata;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;

public abstract class SavedData {
 public CompoundTag m_7176_(CompoundTag tag) { return null; }
 public void m_77762_() {}
 protected SavedData() {}
}
