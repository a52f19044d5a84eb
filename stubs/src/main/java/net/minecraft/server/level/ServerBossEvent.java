// Stand-in for net.minecraft.server.level.ServerBossEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.level;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends net.minecraft.world.BossEvent {
 public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {}
 public void m_6543_(ServerPlayer p) {}
 public void m_7706_() {}
 public void m_8321_(boolean visible) {}
    protected ServerBossEvent() {}
}
