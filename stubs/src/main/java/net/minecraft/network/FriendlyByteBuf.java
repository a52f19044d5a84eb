// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft/Forge/mod API, not the real one): called members only.
// A growable big-endian byte buffer (Netty's ByteBuf is not here) with the vanilla wire formats:
// VarInt/VarLong, UTF-8 strings with a VarInt length, UUID as two longs, enums as VarInt ordinals.
package net.minecraft.network;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class FriendlyByteBuf {
    private static final int MAX_STRING = 32767;
    private byte[] data;
    private int readerIndex, writerIndex;

    public FriendlyByteBuf() { data = new byte[64]; }
    /** A buffer to read the given bytes from. */
    public FriendlyByteBuf(byte[] bytes) { data = bytes.clone(); writerIndex = bytes.length; }

    /** The bytes written and not yet read. */
    public byte[] toByteArray() { return Arrays.copyOfRange(data, readerIndex, writerIndex); }
    public int readableBytes() { return writerIndex - readerIndex; }

    public FriendlyByteBuf writeByte(int v) {
        if (writerIndex == data.length) data = Arrays.copyOf(data, data.length * 2);
        data[writerIndex++] = (byte) v;
        return this;
    }
    public byte readByte() {
        if (readerIndex >= writerIndex) throw new IndexOutOfBoundsException("readerIndex(" + readerIndex + ") + 1 exceeds writerIndex(" + writerIndex + ")");
        return data[readerIndex++];
    }
    public FriendlyByteBuf writeBytes(byte[] b) { for (byte x : b) writeByte(x); return this; }
    public byte[] readBytes(int n) {
        if (n < 0 || n > readableBytes()) throw new IndexOutOfBoundsException("Cannot read " + n + " bytes, " + readableBytes() + " readable");
        byte[] b = Arrays.copyOfRange(data, readerIndex, readerIndex + n);
        readerIndex += n;
        return b;
    }

 public FriendlyByteBuf m_130130_(int v) {
        while ((v & ~0x7F) != 0) { writeByte(v & 0x7F | 0x80); v >>>= 7; }
        return writeByte(v);
    }
 public int m_130242_() {
        int v = 0;
        for (int i = 0; ; i++) {
            if (i == 5) throw new IllegalStateException("VarInt too big");
            byte b = readByte();
            v |= (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return v;
        }
    }
 public FriendlyByteBuf m_130103_(long v) {
        while ((v & ~0x7FL) != 0L) { writeByte((int) (v & 0x7F) | 0x80); v >>>= 7; }
        return writeByte((int) v);
    }
 public long m_130258_() {
        long v = 0;
        for (int i = 0; ; i++) {
            if (i == 10) throw new IllegalStateException("VarLong too big");
            byte b = readByte();
            v |= (long) (b & 0x7F) << 7 * i;
            if ((b & 0x80) == 0) return v;
        }
    }
 public FriendlyByteBuf m_130070_(String s) { return m_130072_(s, MAX_STRING); }
 public FriendlyByteBuf m_130072_(String s, int max) {
        // Throws IllegalArgumentException here, where the game throws Netty's EncoderException.
        if (s.length() > max) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + max + ")");
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        if (b.length > max * 3) throw new IllegalArgumentException("String too big (was " + b.length + " bytes encoded, max " + max * 3 + ")");
        m_130130_(b.length);
        return writeBytes(b);
    }
 public String m_130277_() { return m_130136_(MAX_STRING); }
 public String m_130136_(int max) {
        int n = m_130242_();
        // These checks throw IllegalStateException, where the game throws Netty's
        // DecoderException.
        if (n > max * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + max * 3 + ")");
        if (n < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
        String s = new String(readBytes(n), StandardCharsets.UTF_8);
        if (s.length() > max) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + max + ")");
        return s;
    }
 public FriendlyByteBuf m_130077_(UUID id) { writeLong(id.getMostSignificantBits()); return writeLong(id.getLeastSignificantBits()); }
 public UUID m_130259_() { return new UUID(readLong(), readLong()); }
 public FriendlyByteBuf m_130068_(Enum<?> e) { return m_130130_(e.ordinal()); }
 public <T extends Enum<T>> T m_130066_(Class<T> cls) { return cls.getEnumConstants()[m_130242_()]; }

    /** writeNbt: a 0 byte for null, else the tag in binary NBT. */
    public FriendlyByteBuf writeNbt(CompoundTag tag) {
        if (tag == null) return writeByte(0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try { NbtIo.write(tag, new DataOutputStream(bytes)); } catch (IOException e) { throw new IllegalArgumentException("Failed to write NBT", e); }
        return writeBytes(bytes.toByteArray());
    }
    public CompoundTag readNbt() {
        if (readableBytes() > 0 && data[readerIndex] == 0) { readByte(); return null; }
        try {
            DataInputStream in = new DataInputStream(new InputStream() {
                @Override public int read() { return readByte() & 0xFF; }
            });
            // No size cap here; the game's readNbt limits the tag to 2097152 bytes through an
            // NbtAccounter.
            return NbtIo.m_128928_(in);
        } catch (IOException e) { throw new IllegalStateException("Failed to read NBT", e); }
    }

    /** writeItem: present flag, item id (from the item registry), count byte, NBT tag (or 0 when none). */
 public FriendlyByteBuf m_130055_(ItemStack s) {
        if (s == null || s.m_41619_()) return writeBoolean(false);
        writeBoolean(true);
        // Sends the item's id as a string; the game sends its numeric registry id as a VarInt.
        m_130070_(String.valueOf(BuiltInRegistries.f_257033_.m_7981_(s.m_41720_())));
        writeByte(s.m_41613_());
        CompoundTag tag = s.m_41784_();
        // Sends any non-empty tag; the game sends a tag only for damageable items or items that
        // override multiplayer NBT.
        return writeNbt(tag == null || tag.m_128456_() ? null : tag);
    }
 public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        Item item = BuiltInRegistries.f_257033_.get(ResourceLocation.parse(m_130277_()));
        int count = readByte();
        CompoundTag tag = readNbt();
        if (item == null || count <= 0) return ItemStack.f_41583_;
        // The count is read but not applied: the stand-in ItemStack has no count setter (stubs-world).
        ItemStack stack = new ItemStack(item);
        if (tag != null) stack.m_41784_().m_128391_(tag);
        return stack;
    }

 public FriendlyByteBuf writeInt(int v) { return writeByte(v >>> 24).writeByte(v >>> 16).writeByte(v >>> 8).writeByte(v); }
 public int readInt() { return (readByte() & 0xFF) << 24 | (readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 8 | readByte() & 0xFF; }
 public FriendlyByteBuf writeLong(long v) { writeInt((int) (v >>> 32)); return writeInt((int) v); }
 public long readLong() { return (long) readInt() << 32 | readInt() & 0xFFFFFFFFL; }
 public FriendlyByteBuf writeBoolean(boolean v) { return writeByte(v ? 1 : 0); }
 public boolean readBoolean() { return readByte() != 0; }
 public FriendlyByteBuf writeDouble(double v) { return writeLong(Double.doubleToRawLongBits(v)); }
 public double readDouble() { return Double.longBitsToDouble(readLong()); }
 public FriendlyByteBuf writeFloat(float v) { return writeInt(Float.floatToRawIntBits(v)); }
 public float readFloat() { return Float.intBitsToFloat(readInt()); }
}
