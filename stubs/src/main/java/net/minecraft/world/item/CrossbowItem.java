// Stand-in for net.minecraft.world.item.CrossbowItem (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class CrossbowItem extends ProjectileWeaponItem {
 public static boolean m_40932_(ItemStack s) { return false; }
}
