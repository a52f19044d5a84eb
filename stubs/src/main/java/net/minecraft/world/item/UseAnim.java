// Stand-in for net.minecraft.world.item.UseAnim (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum UseAnim {
    BOW, CROSSBOW;
}
