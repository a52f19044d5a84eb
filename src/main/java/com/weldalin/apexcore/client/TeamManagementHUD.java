package com.weldalin.apexcore.client;

import com.weldalin.apexcore.network.msg.S2CSyncTeamState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Team panel in the top-left corner: the addressed team's roster with health and current task,
 * revive progress and downed cover markers. It also draws TeamInfoOverlay, so the one registered
 * overlay carries every APExcore HUD module.
 */
public final class TeamManagementHUD {

    private static final int X = 4;
    private static final int Y = 4;
    private static final int WIDTH = 190;
    private static final int ROW = 11;
    // Loaded entities within this distance show live health instead of the synced value.
    private static final double LIVE_RANGE = 128.0D;

    private static volatile boolean visible = true;
    private static volatile boolean overlayRegistered;

    // The shown team as last looked up in ClientState; dropped when the roster changes.
    private static S2CSyncTeamState.Team cachedTeam;
    private static int cachedTeamId = -1;

    private TeamManagementHUD() {
    }

    /** Set once by HUDOverlayRegistration; the HUD is drawn only through that overlay. */
    public static void markOverlayRegistered() {
        overlayRegistered = true;
    }

    public static synchronized void invalidateTeamStateCache() {
        cachedTeam = null;
        cachedTeamId = -1;
    }

    public static void resetCache() {
        invalidateTeamStateCache();
    }

    /** TOGGLE_TEAM_HUD; returns the new state. */
    static boolean toggle() {
        return visible = !visible;
    }

    public static void renderHUDDirect(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        if (!overlayRegistered || mc == null || mc.f_91074_ == null || mc.f_91073_ == null) return;
        LocalPlayer player = mc.f_91074_;
        // While the player is invisible no APExcore overlay shows.
        if (OverlayVisibilityPolicy.shouldHideForInvisibility(TeamInfoOverlay.HIDE_WHEN_INVISIBLE,
                player.m_21023_(MobEffects.f_19609_), player.m_20145_())) return;
        long now = mc.f_91073_.m_46467_();
        ClientTeamView.requestSyncIfMissing(now);

        // The panel shows the team the order keys address: the selected one, else the own team.
        int teamId = TeamSelector.getSelectedTeamId() > 0 ? TeamSelector.getSelectedTeamId()
                : ClientTeamView.teamId(player.m_20148_());
        TeamInfoOverlay.render(g, mc, teamId, now);
        if (!visible) return;

        Font font = mc.f_91062_;
        int y = Y;
        S2CSyncTeamState.Team team = team(teamId);
        if (team != null) {
            Map<UUID, LivingEntity> loaded = new HashMap<>();
            for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(LIVE_RANGE), e -> true)) {
                loaded.put(e.m_20148_(), e);
            }
            g.m_280509_(X - 2, y - 2, X + WIDTH, y + ROW * (team.members.size() + 1), 0x80000000);
            List<Integer> controllable = TeamSelector.getControllableTeams();
            String header = team.name + " #" + team.id + "  " + ClientTeamDisplayUtil.currentTask(player, team.id)
                    + (controllable.size() > 1 ? "  (" + (controllable.indexOf(team.id) + 1) + "/" + controllable.size() + ")" : "");
            g.m_280056_(font, header, X, y, 0xFFD700, true);
            y += ROW;
            for (S2CSyncTeamState.Member m : team.members) {
                LivingEntity e = loaded.get(m.uuid);
                float hp = e != null ? e.m_21223_() : m.hp;
                float max = e != null ? e.m_21233_() : m.maxHp;
                float pct = max > 0.0F ? hp / max : 0.0F;
                String name = m.name == null || m.name.isEmpty() ? ClientTeamView.memberName(m.uuid) : m.name;
                String role = ClientTeamDisplayUtil.parseRole(m.role).name().substring(0, 1);
                g.m_280056_(font, role + " " + name, X, y, m.nameColor == 0 ? 0xFFFFFF : m.nameColor, true);
                if (m.downed) {
                    g.m_280056_(font, "DOWNED " + m.downedHp + "/" + m.downedMaxHp, X + 110, y, 0xFF5555, true);
                } else {
                    TeamInfoOverlay.bar(g, X + 110, y + 3, 40, pct, ClientTeamDisplayUtil.healthColor(pct));
                    g.m_280056_(font, Math.round(hp) + "/" + Math.round(max), X + 154, y, 0xDDDDDD, false);
                }
                y += ROW;
            }
            y += 4;
        }

        for (Map.Entry<Integer, int[]> r : ClientState.getReviveProgressSnapshot(now).entrySet()) {
            int[] pr = r.getValue();
            float pct = pr[1] > 0 ? (float) pr[0] / pr[1] : 0.0F;
            g.m_280056_(font, "Reviving " + entityName(mc, r.getKey()) + " " + pr[0] + "/" + pr[1], X, y, 0x55FF55, true);
            TeamInfoOverlay.bar(g, X + 130, y + 3, 50, pct, 0xFF55FF55);
            y += ROW;
        }

        for (Map.Entry<Integer, double[]> c : ClientState.getDownedCoverPosSnapshot(now).entrySet()) {
            double[] pos = c.getValue();
            Vec3 cover = new Vec3(pos[0], pos[1], pos[2]);
            g.m_280056_(font, entityName(mc, c.getKey()) + " -> cover " + Math.round(cover.m_82554_(player.m_20182_())) + "m",
                    X, y, 0x55FFFF, true);
            y += ROW;
            int[] p = TeamInfoOverlay.project(player, g.m_280182_(), g.m_280206_(), cover.m_82520_(0.0D, 0.5D, 0.0D));
            if (p != null) {
                g.m_280509_(p[0] - 2, p[1] - 2, p[0] + 3, p[1] + 3, 0xFF55FFFF);
                g.m_280137_(font, "cover", p[0], p[1] - 11, 0x55FFFF);
            }
        }
    }

    private static S2CSyncTeamState.Team team(int teamId) {
        // Read before taking this class's lock: ClientState calls invalidate while holding its own.
        S2CSyncTeamState sync = ClientState.get();
        synchronized (TeamManagementHUD.class) {
            if (teamId == cachedTeamId) return cachedTeam;
            cachedTeam = null;
            if (sync != null && teamId > 0) {
                for (S2CSyncTeamState.Team t : sync.teams) {
                    if (t != null && t.id == teamId) cachedTeam = t;
                }
            }
            // Not cached before the first sync, so the panel appears as soon as one arrives.
            cachedTeamId = sync == null ? -1 : teamId;
            return cachedTeam;
        }
    }

    private static String entityName(Minecraft mc, int entityId) {
        Entity e = mc.f_91073_.m_6815_(entityId);
        return e == null ? "#" + entityId : e.m_7755_().getString();
    }
}
