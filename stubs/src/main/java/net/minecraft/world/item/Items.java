// Stand-in for net.minecraft.world.item.Items (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Items {
    public static Item f_42411_;
    public static Item f_42740_;
    public static Item f_42481_;
}
