// Stand-in for net.minecraftforge.event.entity.player.PlayerEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.player;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingEvent;

public class PlayerEvent extends net.minecraftforge.event.entity.living.LivingEvent {
 public Player getEntity() { return null; }
    public static class PlayerLoggedOutEvent extends PlayerEvent {
    }
    public static class PlayerRespawnEvent extends PlayerEvent {
    }
}
