// Stand-in for net.minecraft.world.item.Item (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;

public class Item {
 public ItemStack m_7968_() { return null; }
 public Holder.Reference<Item> m_204114_() { return null; }
 public Item(Item.Properties p) {}
    protected Item() {}
    public static class Properties {
  public Properties() {}
    }
}
