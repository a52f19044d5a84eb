// Stand-in for net.minecraft.world.entity.player.Inventory (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.player;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public int f_35977_;
 public void m_6836_(int slot, ItemStack stack) {}
}
