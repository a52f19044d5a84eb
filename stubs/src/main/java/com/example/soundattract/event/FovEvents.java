// Stand-in for com.example.soundattract.event.FovEvents (Minecraft/Forge/mod API, not the real one): called members only.
package com.example.soundattract.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class FovEvents {
 public static boolean isTargetInFov(Mob mob, LivingEntity target, boolean checkPlayerFov) { return false; }
 public static boolean hasSmartLineOfSight(Mob mob, Entity target) { return false; }
}
