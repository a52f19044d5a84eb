// Stand-in for net.minecraft.world.item.ItemStack (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

 public ItemStack(Item item) { this(item, 1); }
    public ItemStack(Item item, int count) { this.item = item; this.count = count; }
 public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }
 public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }
 public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.copy();
        return c;
    }
 public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; } // setCount
 public String m_41778_() { return m_41720_().m_5671_(this); }
 public UseAnim m_41780_() { return m_41720_().m_6164_(this); }
 public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }
    public CompoundTag m_41783_() { return tag; } // getTag()
    /**
     * Only stores the tag; vanilla setTag also refreshes the damage value and lets the item check
     * the tag.
     */
    public void m_41751_(CompoundTag tag) { this.tag = tag; } // setTag
 public Item getItem() { return m_41720_(); }
    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
