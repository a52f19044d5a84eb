// Stand-in for net.minecraftforge.event.entity.EntityLeaveLevelEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.Level;

public class EntityLeaveLevelEvent extends EntityEvent {
 public Level getLevel() { return null; }
}
