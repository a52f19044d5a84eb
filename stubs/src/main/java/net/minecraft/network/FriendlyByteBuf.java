// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
 public FriendlyByteBuf m_130130_(int v) { return null; }
 public int m_130242_() { return 0; }
 public FriendlyByteBuf m_130103_(long v) { return null; }
 public long m_130258_() { return 0L; }
 public FriendlyByteBuf m_130070_(String s) { return null; }
 public FriendlyByteBuf m_130072_(String s, int max) { return null; }
 public String m_130277_() { return null; }
 public String m_130136_(int max) { return null; }
 public FriendlyByteBuf m_130077_(UUID id) { return null; }
 public UUID m_130259_() { return null; }
 public FriendlyByteBuf m_130068_(Enum<?> e) { return null; }
 public <T extends Enum<T>> T m_130066_(Class<T> cls) { return null; }
 public FriendlyByteBuf m_130055_(ItemStack s) { return null; }
 public ItemStack m_130267_() { return null; }
 public FriendlyByteBuf writeInt(int v) { return null; }
 public int readInt() { return 0; }
 public FriendlyByteBuf writeLong(long v) { return null; }
 public long readLong() { return 0L; }
 public FriendlyByteBuf writeBoolean(boolean v) { return null; }
 public boolean readBoolean() { return false; }
 public FriendlyByteBuf writeDouble(double v) { return null; }
 public double readDouble() { return 0.0; }
 public FriendlyByteBuf writeFloat(float v) { return null; }
 public float readFloat() { return 0f; }
}
