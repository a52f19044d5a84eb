// Stand-in for net.minecraftforge.event.TickEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.fml.LogicalSide;

public class TickEvent extends net.minecraftforge.eventbus.api.Event {
    public TickEvent.Phase phase;
    public LogicalSide side;
    public static class ServerTickEvent extends TickEvent {
 public MinecraftServer getServer() { return null; }
    }
    public static class PlayerTickEvent extends TickEvent {
        public Player player;
    }
    public static class ClientTickEvent extends TickEvent {
    }
    public static class LevelTickEvent extends TickEvent {
        public Level level;
    }
    public enum Phase {
        START, END;
    }
}
