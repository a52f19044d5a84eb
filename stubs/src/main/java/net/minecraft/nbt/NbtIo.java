// Stand-in for net.minecraft.nbt.NbtIo (Minecraft/Forge/mod API, not the real one): called members only.
// Binary NBT as vanilla writes it: a named (empty name) root compound; files are gzip-compressed.
package net.minecraft.nbt;

import java.io.*;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class NbtIo {
    private static final int MAX_DEPTH = 512;

 public static CompoundTag m_128928_(DataInput in) throws IOException {
        byte id = in.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(id, in, 0);
    }
 public static CompoundTag m_128937_(File f) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(f))))) {
            return m_128928_(in);
        }
    }
 public static void m_128944_(CompoundTag t, File f) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(f))))) {
            write(t, out);
        }
    }
    public static void write(CompoundTag t, DataOutput out) throws IOException {
        out.writeByte(Tag.TAG_COMPOUND);
        out.writeUTF("");
        t.write(out);
    }

    static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        // Exceeding depth 512 throws a checked IOException here, whereas vanilla throws an
        // unchecked exception for this case.
        if (depth > MAX_DEPTH) throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        switch (id) {
            case Tag.TAG_BYTE: return new NumericTag(id, in.readByte());
            case Tag.TAG_SHORT: return new NumericTag(id, in.readShort());
            case Tag.TAG_INT: return new NumericTag(id, in.readInt());
            case Tag.TAG_LONG: return new NumericTag(id, in.readLong());
            case Tag.TAG_FLOAT: return new NumericTag(id, in.readFloat());
            case Tag.TAG_DOUBLE: return new NumericTag(id, in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_BYTE_ARRAY: { byte[] a = new byte[length(in)]; in.readFully(a); return new ArrayTag(id, a); }
            case Tag.TAG_INT_ARRAY: { int[] a = new int[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new ArrayTag(id, a); }
            case Tag.TAG_LONG_ARRAY: { long[] a = new long[length(in)]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new ArrayTag(id, a); }
            case Tag.TAG_LIST: {
                byte type = in.readByte();
                int n = in.readInt();
                if (type == Tag.TAG_END && n > 0) throw new IOException("Missing type on ListTag");
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(type, in, depth + 1));
                return l;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.m_128365_(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            default: throw new IOException("Invalid NBT tag type " + id);
        }
    }
    private static int length(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) throw new IOException("Negative NBT array length " + n);
        return n;
    }
}
