// Stand-in for net.minecraft.nbt.ListTag (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ListTag extends AbstractList<Tag> implements Tag {
 public ListTag() {}
 public CompoundTag m_128728_(int i) { return null; }
 public String m_128778_(int i) { return null; }
 public int size() { return 0; }
 public boolean add(Tag t) { return false; }
 public Tag get(int i) { return null; }
}
