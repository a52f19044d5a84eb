// Stand-in for net.minecraftforge.event.entity.living.LivingHurtEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.damagesource.DamageSource;

public class LivingHurtEvent extends LivingEvent {
 public DamageSource getSource() { return null; }
 public float getAmount() { return 0f; }
 public void setAmount(float amount) {}
}
