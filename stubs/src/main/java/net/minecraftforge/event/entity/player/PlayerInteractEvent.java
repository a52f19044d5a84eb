// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.player;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.Level;

public class PlayerInteractEvent extends PlayerEvent {
 public Level getLevel() { return null; }
    public static class RightClickItem extends PlayerInteractEvent {
    }
}
