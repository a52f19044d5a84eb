// Stand-in for net.minecraftforge.event.entity.living.LivingChangeTargetEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.LivingEntity;

public class LivingChangeTargetEvent extends LivingEvent {
 public LivingEntity getNewTarget() { return null; }
}
