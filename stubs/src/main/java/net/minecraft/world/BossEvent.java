// Stand-in for net.minecraft.world.BossEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;

public abstract class BossEvent {
 public void m_6456_(Component name) {}
 public void m_142711_(float progress) {}
 public void m_6451_(BossEvent.BossBarColor c) {}
    public enum BossBarColor {
        BLUE, RED, GREEN, YELLOW;
    }
    public enum BossBarOverlay {
        PROGRESS;
    }
}
