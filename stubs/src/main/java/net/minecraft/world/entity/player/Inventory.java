// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft/Forge/mod API, not the real one): called members only.
// Slots 0-35 main (0-8 hotbar), 36-39 armor, 40 offhand, as vanilla numbers them.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    private final ItemStack[] slots = new ItemStack[41];
 public int f_35977_;

    public Inventory() { Arrays.fill(slots, ItemStack.f_41583_); }
 public void m_6836_(int slot, ItemStack stack) { if (slot >= 0 && slot < slots.length) slots[slot] = stack == null ? ItemStack.f_41583_ : stack; }
    public ItemStack m_8020_(int slot) { return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_; } // getItem
    /** add: into the selected slot if empty, else the first empty main slot; false when full. */
    public boolean m_36054_(ItemStack stack) {
        int slot = m_8020_(f_35977_).m_41619_() ? f_35977_ : -1;
        for (int i = 0; slot < 0 && i < 36; i++) if (slots[i].m_41619_()) slot = i;
        if (slot < 0 || stack.m_41619_()) return false;
        slots[slot] = stack;
        return true;
    }
    public ItemStack m_36056_() { return m_8020_(f_35977_); } // getSelected
}
