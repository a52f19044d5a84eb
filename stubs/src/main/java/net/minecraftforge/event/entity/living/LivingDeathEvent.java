// Stand-in for net.minecraftforge.event.entity.living.LivingDeathEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.damagesource.DamageSource;

public class LivingDeathEvent extends LivingEvent {
 public DamageSource getSource() { return null; }
}
