// Stand-in for com.example.soundattract.event.StealthDetectionEvents (Minecraft/Forge/mod API, not the real one): called members only.
package com.example.soundattract.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class StealthDetectionEvents {
 public static boolean canMobDetectPlayer(Mob mob, Player player) { return false; }
 public static double getRealisticStealthDetectionRange(LivingEntity target, Mob mob, Level level) { return 0.0; }
}
