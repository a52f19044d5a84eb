// Stand-in for net.minecraft.world.item.ItemStack (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;

public class ItemStack {
 public ItemStack(Item item) {}
    public static ItemStack f_41583_;
 public Item m_41720_() { return null; }
 public boolean m_41619_() { return false; }
 public ItemStack m_41777_() { return null; }
 public int m_41613_() { return 0; }
 public String m_41778_() { return null; }
 public UseAnim m_41780_() { return null; }
 public CompoundTag m_41784_() { return null; }
 public Item getItem() { return null; }
    protected ItemStack() {}
}
