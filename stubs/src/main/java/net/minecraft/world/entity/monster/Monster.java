// Stand-in for net.minecraft.world.entity.monster.Monster (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.monster;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.PathfinderMob;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements Enemy {
}
