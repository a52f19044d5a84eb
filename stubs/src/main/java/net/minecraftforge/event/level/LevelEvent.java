// Stand-in for net.minecraftforge.event.level.LevelEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.LevelAccessor;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
 public LevelAccessor getLevel() { return null; }
    public static class Save extends LevelEvent {
    }
    public static class Load extends LevelEvent {
    }
    public static class Unload extends LevelEvent {
    }
}
