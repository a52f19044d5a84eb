// Stand-in for net.minecraftforge.event.entity.EntityEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;

public class EntityEvent extends net.minecraftforge.eventbus.api.Event {
 public Entity getEntity() { return null; }
}
