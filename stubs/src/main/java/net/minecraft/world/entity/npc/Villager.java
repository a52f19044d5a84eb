// Stand-in for net.minecraft.world.entity.npc.Villager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.npc;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.PathfinderMob;

public class Villager extends net.minecraft.world.entity.PathfinderMob {
}
