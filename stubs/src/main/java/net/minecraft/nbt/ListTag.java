// Stand-in for net.minecraft.nbt.ListTag (Minecraft/Forge/mod API, not the real one): called members only.
// All elements share one tag type, as in the binary format.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.*;

/**
 * toString is inherited from AbstractList, so a list prints as [1, 2] with spaces, whereas vanilla
 * prints SNBT such as [1,2].
 */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

 public ListTag() {}
 public CompoundTag m_128728_(int i) {
        return i >= 0 && i < size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }
 public String m_128778_(int i) { return i >= 0 && i < size() ? list.get(i).getAsString() : ""; }
 public int size() { return list.size(); }
 public Tag get(int i) { return list.get(i); }
    @Override public Tag set(int i, Tag t) { check(t); return list.set(i, t); }
    @Override public void add(int i, Tag t) { check(t); list.add(i, t); type = t.getId(); }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }
    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Trying to add an end tag to a list");
        if (type != TAG_END && !list.isEmpty() && t.getId() != type)
            throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }
    public byte getElementType() { return list.isEmpty() ? TAG_END : type; }
    @Override public byte getId() { return TAG_LIST; }
    @Override public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }
    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(getElementType());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }
}
