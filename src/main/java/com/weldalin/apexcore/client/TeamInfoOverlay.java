package com.weldalin.apexcore.client;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Overhead team info (name, role and health above loaded teammates) and the hit marker shown when
 * the team damaged an enemy (S2CEnemyDamaged). Drawn by TeamManagementHUD from the APExcore overlay,
 * projected from the player's eyes.
 */
public final class TeamInfoOverlay {

    // Half a second of hit marker and enemy health bar after the last hit.
    private static final long HIT_MARKER_TICKS = 10L;
    private static final double RANGE = 48.0D;
    // Vanilla's default field of view; the projection assumes the first-person camera.
    private static final double FOV_DEGREES = 70.0D;
    static final boolean HIDE_WHEN_INVISIBLE = true;

    /** Damaged enemy UUID -> client game time of the last hit on it. */
    private static final Map<UUID, Long> HITS = new ConcurrentHashMap<>();
    private static volatile long lastHitTick = Long.MIN_VALUE / 2;
    private static volatile boolean enabled = true;

    private TeamInfoOverlay() {
    }

    /** The UUID is the damaged enemy; gameTime is the client's level time. */
    public static void onTeamMemberDamagedEnemy(UUID enemyUuid, long gameTime) {
        if (enemyUuid == null) return;
        HITS.put(enemyUuid, gameTime);
        lastHitTick = gameTime;
    }

    /** TOGGLE_OVERHEAD_INFO; the hit marker stays. Returns the new state. */
    /** Logging out drops the hit state; the next world's clock may start lower. */
    static void clear() {
        HITS.clear();
        lastHitTick = Long.MIN_VALUE / 2;
    }

    static boolean toggle() {
        return enabled = !enabled;
    }

    static void render(GuiGraphics g, Minecraft mc, int teamId, long now) {
        int w = g.m_280182_();
        int h = g.m_280206_();
        if (now >= lastHitTick && now - lastHitTick <= HIT_MARKER_TICKS) {
            // Four corners of an X around the crosshair.
            for (int sx = -1; sx <= 1; sx += 2) {
                for (int sy = -1; sy <= 1; sy += 2) {
                    g.m_280509_(w / 2 + sx * 4, h / 2 + sy * 4, w / 2 + sx * 7, h / 2 + sy * 7, 0xFFFFFFFF);
                }
            }
        }
        HITS.values().removeIf(t -> now - t > HIT_MARKER_TICKS);
        if (!enabled) return;

        LocalPlayer player = mc.f_91074_;
        Font font = mc.f_91062_;
        for (LivingEntity e : mc.f_91073_.m_6443_(LivingEntity.class, player.m_20191_().m_82400_(RANGE),
                e -> e != player && e.m_6084_())) {
            UUID id = e.m_20148_();
            boolean member = teamId > 0 && ClientTeamView.teamId(id) == teamId;
            if ((!member && !HITS.containsKey(id)) || hidden(e)) continue;
            int[] p = project(player, w, h, new Vec3(e.m_20185_(), e.m_20186_() + e.m_20206_() + 0.5D, e.m_20189_()));
            if (p == null) continue;
            float pct = e.m_21223_() / Math.max(1.0F, e.m_21233_());
            if (member) {
                String name = ClientTeamView.memberName(id);
                int color = ClientTeamView.nameColor(id);
                g.m_280137_(font, (name.isEmpty() ? e.m_7755_().getString() : name) + " [" + ClientTeamView.role(id).name() + "]",
                        p[0], p[1] - 12, color == 0 ? 0xFFFFFF : color);
            }
            bar(g, p[0] - 15, p[1] - 2, 30, pct, member ? ClientTeamDisplayUtil.healthColor(pct) : 0xFFFF4040);
        }
    }

    /** OverlayVisibilityPolicy for one entity: invisible entities get no overlay. */
    static boolean hidden(LivingEntity e) {
        return OverlayVisibilityPolicy.shouldHideForInvisibility(HIDE_WHEN_INVISIBLE, e.m_21023_(MobEffects.f_19609_), e.m_20145_());
    }

    static void bar(GuiGraphics g, int x, int y, int width, float pct, int color) {
        g.m_280509_(x - 1, y - 1, x + width + 1, y + 3, 0xC0000000);
        g.m_280509_(x, y, x + Math.round(width * Math.max(0.0F, Math.min(1.0F, pct))), y + 2, color);
    }

    /**
     * Screen point of a world position as seen from the player's eyes, or null when it is behind
     * the camera or off screen. Basis as vanilla's look vector: yaw 0 faces +Z, pitch > 0 looks down.
     */
    static int[] project(LocalPlayer player, int w, int h, Vec3 pos) {
        Vec3 d = pos.m_82546_(player.m_146892_());
        double yaw = Math.toRadians(player.m_146908_());
        double pitch = Math.toRadians(player.m_146909_());
        Vec3 fwd = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        // up = right x forward
        Vec3 up = new Vec3(-right.f_82481_ * fwd.f_82480_, right.f_82481_ * fwd.f_82479_ - right.f_82479_ * fwd.f_82481_,
                right.f_82479_ * fwd.f_82480_);
        double depth = d.m_82526_(fwd);
        if (depth < 0.1D) return null;
        double scale = (h / 2.0D) / Math.tan(Math.toRadians(FOV_DEGREES / 2.0D)) / depth;
        int sx = (int) Math.round(w / 2.0D + d.m_82526_(right) * scale);
        int sy = (int) Math.round(h / 2.0D - d.m_82526_(up) * scale);
        return (sx < 0 || sy < 0 || sx > w || sy > h) ? null : new int[]{sx, sy};
    }
}
