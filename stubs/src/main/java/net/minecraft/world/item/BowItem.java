// Stand-in for net.minecraft.world.item.BowItem (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class BowItem extends ProjectileWeaponItem {
}
