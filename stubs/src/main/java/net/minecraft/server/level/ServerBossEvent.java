// Stand-in for net.minecraft.server.level.ServerBossEvent (Minecraft/Forge/mod API, not the real one): called members only.
// The bar and who sees it; the in-process client reads it from here.
package net.minecraft.server.level;

import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends net.minecraft.world.BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

 public ServerBossEvent(Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) { super(name, color, overlay); }
 public void m_6543_(ServerPlayer p) { players.add(p); }
 public void m_7706_() { players.clear(); }
    public Collection<ServerPlayer> m_8324_() { return Collections.unmodifiableSet(players); } // getPlayers()
 public void m_8321_(boolean visible) { this.visible = visible; }
    public boolean m_8323_() { return visible; } // isVisible()
}
