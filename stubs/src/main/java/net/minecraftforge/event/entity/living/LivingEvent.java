// Stand-in for net.minecraftforge.event.entity.living.LivingEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityEvent;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
 public LivingEntity getEntity() { return null; }
    public static class LivingTickEvent extends LivingEvent {
    }
}
