// Stand-in for ByteArrayTag/IntArrayTag/LongArrayTag of net.minecraft.nbt (Minecraft API, not the real one):
// one class holding the type id and the primitive array.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

final class ArrayTag implements Tag {
    final byte id;
    final Object array; // byte[], int[] or long[]

    ArrayTag(byte id, Object array) { this.id = id; this.array = array; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() {
        return new ArrayTag(id, array instanceof byte[] b ? b.clone() : array instanceof int[] i ? i.clone() : ((long[]) array).clone());
    }
    @Override public void write(DataOutput out) throws IOException {
        if (array instanceof byte[] b) { out.writeInt(b.length); out.write(b); }
        else if (array instanceof int[] a) { out.writeInt(a.length); for (int v : a) out.writeInt(v); }
        else { long[] a = (long[]) array; out.writeInt(a.length); for (long v : a) out.writeLong(v); }
    }
    @Override public boolean equals(Object o) { return o instanceof ArrayTag t && t.id == id && Arrays.deepEquals(new Object[]{array}, new Object[]{t.array}); }
    @Override public int hashCode() { return Arrays.deepHashCode(new Object[]{array}); }
    /**
     * Prints the plain Arrays.toString form, such as [1, 2], whereas vanilla prints SNBT with a
     * type prefix, such as [I;1,2] for an int array.
     */
    @Override public String toString() {
        return array instanceof byte[] b ? Arrays.toString(b) : array instanceof int[] i ? Arrays.toString(i) : Arrays.toString((long[]) array);
    }
}
