// Stand-in for net.minecraft.world.entity.monster.Pillager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.monster;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Pillager extends Monster implements RangedAttackMob {
}
