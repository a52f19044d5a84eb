// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class CompoundTag implements Tag {
 public CompoundTag() {}
 public void m_128405_(String k, int v) {}
 public void m_128356_(String k, long v) {}
 public void m_128347_(String k, double v) {}
 public void m_128350_(String k, float v) {}
 public void m_128359_(String k, String v) {}
 public void m_128379_(String k, boolean v) {}
 public void m_128362_(String k, UUID v) {}
 public void m_128385_(String k, int[] v) {}
 public void m_128408_(String k, List<Integer> v) {}
 public Tag m_128365_(String k, Tag v) { return null; }
 public CompoundTag m_128391_(CompoundTag other) { return null; }
 public void m_128473_(String k) {}
 public boolean m_128441_(String k) { return false; }
 public boolean m_128425_(String k, int type) { return false; }
 public boolean m_128403_(String k) { return false; }
 public int m_128451_(String k) { return 0; }
 public long m_128454_(String k) { return 0L; }
 public double m_128459_(String k) { return 0.0; }
 public float m_128457_(String k) { return 0f; }
 public byte m_128445_(String k) { return (byte)0; }
 public String m_128461_(String k) { return null; }
 public boolean m_128471_(String k) { return false; }
 public UUID m_128342_(String k) { return null; }
 public int[] m_128465_(String k) { return null; }
 public long[] m_128467_(String k) { return null; }
 public CompoundTag m_128469_(String k) { return null; }
 public ListTag m_128437_(String k, int type) { return null; }
 public Set<String> m_128431_() { return null; }
 public boolean m_128456_() { return false; }
}
