// Stand-in for net.minecraft.nbt.CompoundTag (Minecraft/Forge/mod API, not the real one): called members only.
// Getters answer 0/""/empty for a missing key or a tag of another type, as vanilla does.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

public class CompoundTag implements Tag {
    /**
     * Keeps insertion order for writing, keys and toString, whereas vanilla's compound is backed
     * by a HashMap, whose iteration order is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

 public CompoundTag() {}
 public void m_128405_(String k, int v) { m_128365_(k, new NumericTag(TAG_INT, v)); }
 public void m_128356_(String k, long v) { m_128365_(k, new NumericTag(TAG_LONG, v)); }
 public void m_128347_(String k, double v) { m_128365_(k, new NumericTag(TAG_DOUBLE, v)); }
 public void m_128350_(String k, float v) { m_128365_(k, new NumericTag(TAG_FLOAT, v)); }
 public void m_128359_(String k, String v) { m_128365_(k, StringTag.m_129297_(v)); }
 public void m_128379_(String k, boolean v) { putByte(k, (byte) (v ? 1 : 0)); }
    public void putByte(String k, byte v) { m_128365_(k, new NumericTag(TAG_BYTE, v)); }
 public void m_128362_(String k, UUID v) {
        long m = v.getMostSignificantBits(), l = v.getLeastSignificantBits();
        m_128385_(k, new int[]{(int) (m >> 32), (int) m, (int) (l >> 32), (int) l});
    }
 public void m_128385_(String k, int[] v) { m_128365_(k, new ArrayTag(TAG_INT_ARRAY, v)); }
 public void m_128408_(String k, List<Integer> v) { m_128385_(k, v.stream().mapToInt(Integer::intValue).toArray()); }
    public void putLongArray(String k, long[] v) { m_128365_(k, new ArrayTag(TAG_LONG_ARRAY, v)); }
 public Tag m_128365_(String k, Tag v) { return tags.put(k, Objects.requireNonNull(v, "Null tag")); }
    /** merge: copies other's entries in, merging nested compounds key by key. */
 public CompoundTag m_128391_(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag src && tags.get(e.getKey()) instanceof CompoundTag dst) dst.m_128391_(src);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }
 public void m_128473_(String k) { tags.remove(k); }
 public boolean m_128441_(String k) { return tags.containsKey(k); }
 public boolean m_128425_(String k, int type) {
        Tag t = tags.get(k);
        if (t == null) return false;
        return t.getId() == type || type == TAG_ANY_NUMERIC && t instanceof NumericTag;
    }
 public boolean m_128403_(String k) { return tags.get(k) instanceof ArrayTag a && a.array instanceof int[] i && i.length == 4; }
    public Tag get(String k) { return tags.get(k); }
    private Number num(String k) { return tags.get(k) instanceof NumericTag n ? n.value : 0; }
 public int m_128451_(String k) { return num(k).intValue(); }
 public long m_128454_(String k) { return num(k).longValue(); }
 public double m_128459_(String k) { return num(k).doubleValue(); }
 public float m_128457_(String k) { return num(k).floatValue(); }
 public byte m_128445_(String k) { return num(k).byteValue(); }
 public String m_128461_(String k) { return m_128425_(k, TAG_STRING) ? tags.get(k).getAsString() : ""; }
 public boolean m_128471_(String k) { return m_128445_(k) != 0; }
 public UUID m_128342_(String k) {
        if (!m_128403_(k)) throw new IllegalArgumentException("Expected UUID-Tag to be of type int array of length 4 at " + k);
        int[] a = m_128465_(k);
        return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
    }
 public int[] m_128465_(String k) { return tags.get(k) instanceof ArrayTag a && a.array instanceof int[] i ? i : new int[0]; }
 public long[] m_128467_(String k) { return tags.get(k) instanceof ArrayTag a && a.array instanceof long[] l ? l : new long[0]; }
 public CompoundTag m_128469_(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** getList: the list under k when its elements are of `type` (or it is empty), else a new empty list. */
 public ListTag m_128437_(String k, int type) {
        if (tags.get(k) instanceof ListTag l && (l.isEmpty() || l.getElementType() == type)) return l;
        return new ListTag();
    }
 public Set<String> m_128431_() { return tags.keySet(); }
 public boolean m_128456_() { return tags.isEmpty(); }

    @Override public byte getId() { return TAG_COMPOUND; }
    @Override public CompoundTag copy() {
        CompoundTag c = new CompoundTag();
        tags.forEach((k, v) -> c.tags.put(k, v.copy()));
        return c;
    }
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }
    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    /**
     * Keys are never quoted here, whereas vanilla's SNBT output quotes any key that contains
     * characters outside its simple-key set.
     */
    @Override public String toString() {
        StringJoiner j = new StringJoiner(",", "{", "}");
        tags.forEach((k, v) -> j.add(k + ":" + v));
        return j.toString();
    }
}
