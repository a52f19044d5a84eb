// Stand-in for the numeric tags of net.minecraft.nbt (ByteTag..DoubleTag; Minecraft API, not the real one):
// one class holding the type id and the value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

final class NumericTag implements Tag {
    final byte id;
    final Number value;

    NumericTag(byte id, Number value) { this.id = id; this.value = value; }
    @Override public byte getId() { return id; }
    @Override public Tag copy() { return this; }
    @Override public void write(DataOutput out) throws IOException {
        switch (id) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_SHORT -> out.writeShort(value.shortValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            case TAG_FLOAT -> out.writeFloat(value.floatValue());
            default -> out.writeDouble(value.doubleValue());
        }
    }
    /**
     * Uses Number.equals, so a NaN float equals itself and 0.0 differs from -0.0, whereas vanilla
     * compares float and double tags with ==.
     */
    @Override public boolean equals(Object o) { return o instanceof NumericTag n && n.id == id && n.value.equals(value); }
    @Override public int hashCode() { return value.hashCode(); }
    @Override public String toString() { return value + (id == TAG_BYTE ? "b" : id == TAG_SHORT ? "s" : id == TAG_LONG ? "L" : id == TAG_FLOAT ? "f" : id == TAG_DOUBLE ? "d" : ""); }
}
