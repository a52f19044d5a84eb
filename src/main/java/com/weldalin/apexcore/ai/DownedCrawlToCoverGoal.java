/*
 * Drives a downed mob toward cover for as long as DownedManager reports the feature enabled and
 * the mob eligible and downed. Each tick clears combat state, honours a one-shot repick flag that
 * requestCoverRepick stores in persistent NBT, and freezes the mob while a revive is active. It
 * then picks a threat and asks TacticalCoverPlanner for a DOWNED-mode cover point, at most once
 * every 20 ticks. The point is kept inside the world border, sent to nearby teammates every 10
 * ticks and mirrored into the tm_downed_cover_* NBT keys, which start, stop and a repick all
 * clear. Movement goes through a NodeRouter waypoint, and coming within one block of cover starts
 * DownedManager's cover-stable timer.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.downed.DownedMovementPolicy;
import com.weldalin.apexcore.downed.ReviveManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.NbtKeys;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.border.BorderStatus;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.Vec3;

/**
 * Downed mobs: crawl to nearby cover.
 */
public class DownedCrawlToCoverGoal extends Goal {
    /**
     * Persistent NBT key for the repick request. requestCoverRepick sets it; start, stop and the
     * tick that consumes it clear it.
     */
    private static final String TAG_FORCE_REPICK = "tm_downed_cover_repick";
    private final Mob mob;
    /**
     * Current cover destination. Null means none has been chosen yet, which triggers a pick on the
     * next tick the throttle allows.
     */
    private Vec3 coverPos;
    /**
     * -9999 lets the 20-tick throttle pass on the first tick: with now=0, 0-(-9999)=9999, which is
     * at least 20.
     */
    private long lastCoverPickTick = -9999L;

    // 低频同步终点给队友
    private long lastCoverSendTick = -9999L;

    /**
     * Threat UUID recorded at the last pick. A different non-null threat clears coverPos so cover
     * is chosen again against it.
     */
    private UUID lastThreatId;

    public DownedCrawlToCoverGoal(Mob mob) {
        this.mob = mob;
        // Passes MOVE and LOOK as this goal's flags.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean m_8036_() {
        // Rejects when m_5776_ on the level is true, and requires all three DownedManager checks
        // to pass.
        if (mob.m_9236_().m_5776_()) return false;
        if (!DownedManager.isEnabled()) return false;
        if (!DownedManager.isEligible(mob)) return false;
        if (!DownedManager.isDowned(mob)) return false;
        return true;
    }

    @Override
    public boolean m_8045_() { return m_8036_(); }

    @Override
    public void m_8056_() {
        // Clearing these fields, with both throttle stamps at -9999, makes the first tick pick
        // cover and broadcast it without waiting.
        coverPos = null;
        lastCoverPickTick = -9999L;
        lastCoverSendTick = -9999L;
        lastThreatId = null;
        // Reset one-shot repick flags on (re)start
        try {
            CompoundTag t = NbtKeys.persistent(mob);
            t.m_128379_(TAG_FORCE_REPICK, false);
            t.m_128379_("tm_downed_cover_has", false);
            t.m_128473_("tm_downed_cover_x");
            t.m_128473_("tm_downed_cover_y");
            t.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
        clearCombat();
    }

    @Override
    public void m_8041_() {
        // 离开 downed 时，确保客户端清掉终点标记
        coverPos = null;
        // Each step has its own try, so one failure does not skip the later cleanup, above all the
        // hasPos=false message.
        try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
        try { sendCoverPos(false, null); } catch (Throwable ignored) {}
        try {
            CompoundTag t = NbtKeys.persistent(mob);
            t.m_128379_(TAG_FORCE_REPICK, false);
            t.m_128379_("tm_downed_cover_has", false);
            t.m_128473_("tm_downed_cover_x");
            t.m_128473_("tm_downed_cover_y");
            t.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
    }

    @Override
    @SuppressWarnings("null")
    public void m_8037_() {
        clearCombat();

        // If the level time cannot be read, now stays 0, which still passes the throttles that
        // start at -9999.
        long now = 0L;
        try { now = mob.m_9236_().m_46467_(); } catch (Throwable ignored) {}

        // External hint: re-evaluate cover destination.
        if (tm_shouldForceCoverRepick()) {
            // Setting the pick stamp back to -9999 lets the pick below bypass the 20-tick
            // throttle. Without that, a repick could wait up to 20 ticks.
            coverPos = null;
            lastCoverPickTick = -9999L;
            lastThreatId = null;
            // Let the pick branch below run again this tick.
            try { sendCoverPos(false, null); } catch (Throwable ignored) {}
            try {
                var t = NbtKeys.persistent(mob);
                // Clearing the flag makes the request one-shot, so another requestCoverRepick call
                // is needed to trigger a further repick.
                t.m_128379_(TAG_FORCE_REPICK, false);
                t.m_128379_("tm_downed_cover_has", false);
                t.m_128473_("tm_downed_cover_x");
                t.m_128473_("tm_downed_cover_y");
                t.m_128473_("tm_downed_cover_z");
            } catch (Throwable ignored) {}
        }



        // ===== Being revived: abort crawling immediately and hold still =====
        if (ReviveManager.isReviveActive(mob.m_20148_(), now)) {
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            try { mob.m_21566_().m_24988_(0.0F, 0.0F); } catch (Throwable ignored) {}
            try { mob.m_7910_(0.0F); } catch (Throwable ignored) {}
            try {
                Vec3 dm = mob.m_20184_();
                // Horizontal motion is zeroed while dm's vertical component is kept, so the mob
                // stops sliding and its vertical motion is left as it was.
                if (dm != null) mob.m_20334_(0.0D, dm.f_82480_, 0.0D);
                else mob.m_20334_(0.0D, 0.0D, 0.0D);
            } catch (Throwable ignored) {}
            return;
        }

        // Threat selection (best-effort): prefer the last attacker; fallback to current target if still alive.
        LivingEntity threat = null;
        try { threat = mob.m_21188_(); } catch (Throwable ignored) {}
        if (threat == null) {
            try {
                LivingEntity lc = mob.m_5448_();
                if (lc != null && lc.m_6084_()) threat = lc;
            } catch (Throwable ignored) {}
        }

        // ===== Malice Heatmap =====
        try {
            if (threat != null && threat.m_6084_()) {
                // Only a live threat is marked.
                MaliceHeatmap.markEnemy(mob.m_9236_(), threat);
            }
        } catch (Throwable ignored) {}


        // ===== A player revive is in progress: stop moving =====
        boolean playerReviveActive = false;
        // Unlike the revive check above, this one runs after the heatmap step, so the threat is
        // still marked while a player revive is in progress.
        try { playerReviveActive = ReviveManager.isPlayerReviveActive(mob.m_20148_(), now); } catch (Throwable ignored) {}
        if (playerReviveActive) {
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}
            try {
                Vec3 dm = mob.m_20184_();
                if (dm != null) mob.m_20334_(0.0D, dm.f_82480_, 0.0D);
                else mob.m_20334_(0.0D, 0.0D, 0.0D);
            } catch (Throwable ignored) {}
            // Keep prone AI from moving; do not attempt to stand here.
            return;
        }

        // Track threat identity and distance to the current cover
        UUID threatId = null;
        try { threatId = (threat != null) ? threat.m_20148_() : null; } catch (Throwable ignored) {}
        boolean threatChanged = false;
        if (threatId != null) {
            // A missing threat never counts as a change, so losing the attacker keeps the current
            // cover.
            threatChanged = (lastThreatId == null) || !lastThreatId.equals(threatId);
        }

        boolean farAway = false;
        if (coverPos != null) {
            try {
                // coverPos is clamped again every tick, so a border that moves still pulls the
                // destination inside it.
                coverPos = clampToWorldBorder(coverPos, 0.75D);
                // The squared distance is compared with 24*24=576, so cover 24 or more blocks away
                // counts as far.
                farAway = mob.m_20182_().m_82557_(coverPos) >= (24.0 * 24.0);
            } catch (Throwable ignored) {
                farAway = false;
            }
            // A new attacker or a distant cover point calls for a fresh pick.
            if (threatChanged || farAway) coverPos = null;
        }
	

        if (coverPos == null) {
            // New cover destination invalidates any previous stable measurements (e.g., from having reached the old cover).
            try { DownedManager.setDownedCoverStableSince(mob, 0L); } catch (Throwable ignored) {}

            // Throttle cover selection noise; but allow fast re-pick on repick request.
            if ((now - lastCoverPickTick) < 20) return;
            lastCoverPickTick = now;
            // lastThreatId changes only when a pick actually runs, so a throttled tick does not
            // swallow a threat change.
            if (threatId != null) lastThreatId = threatId;

            double radius = TeamConfig.COMMON.fleeCoverSearchRadius.get();
            int minH = TeamConfig.COMMON.fleeCoverMinBlockingHeight.get();
            int samples = TeamConfig.COMMON.fleeCoverMaxSamples.get();
            // Without a live threat, threatPos is the mob's position minus four times the vector
            // from m_20154_, which gives the planner a direction to hide from.
            Vec3 threatPos = (threat != null && threat.m_6084_()) ? threat.m_20182_() : mob.m_20182_().m_82546_(mob.m_20154_().m_82490_(4.0));

            Vec3 found = null;
            found = TacticalCoverPlanner.findSoloCover(
                            mob,
                            TacticalCoverPlanner.Mode.DOWNED,
                            mob.m_20182_(),
                            threatPos,
                            radius,
                            minH,
                            samples)
                    .map(TacticalCoverPlanner.CoverPlan::position)
                    .orElse(null);
            // When the planner finds nothing, coverPos stays null, nothing is broadcast and the
            // tick returns below. The next attempt waits for the 20-tick throttle.
            if (found != null) {
                coverPos = clampToWorldBorder(found, 0.75D);
                try { DownedManager.setDownedCoverStableSince(mob, 0L); } catch (Throwable ignored) {}
            }
        }

        // ===== 广播终点给队友 =====
        if (coverPos != null && (now - lastCoverSendTick) >= 10) {
            lastCoverSendTick = now;
            try { sendCoverPos(true, coverPos); } catch (Throwable ignored) {}
            try {
                var t = NbtKeys.persistent(mob);
                // The mirrored NBT marker lets tm_isAtCoverMarker check the destination from
                // stored data alone.
                t.m_128379_("tm_downed_cover_has", true);
                t.m_128347_("tm_downed_cover_x", coverPos.f_82479_);
                t.m_128347_("tm_downed_cover_y", coverPos.f_82480_);
                t.m_128347_("tm_downed_cover_z", coverPos.f_82481_);
            } catch (Throwable ignored) {}
        }

        if (coverPos == null) return;

        // d2 is squared, so the 1.0 threshold means within one block of cover.
        double d2 = mob.m_20182_().m_82557_(coverPos);
        // Only stop when reasonably close to cover; otherwise keep navigating.
        if (d2 <= 1.0) {
            try { mob.m_21573_().m_26573_(); } catch (Throwable ignored) {}

            // Start the stabilization timer as soon as we *reach* cover,
            // as long as the threat is not already seeing us at the moment of arrival.
            boolean safeEnough = false;
            // Arrival counts as safe when there is no threat, the threat is dead, or DetectionUtil
            // reports that it does not see the mob. A failing check counts as unsafe.
            try {
                safeEnough = (threat == null || !threat.m_6084_() || !DetectionUtil.isSeenBy(mob, threat));
            } catch (Throwable ignored) {
                safeEnough = false;
            }
            if (safeEnough) {
                long stableSince = DownedManager.getDownedCoverStableSince(mob);
                // Only the first safe arrival tick is stored, so the stable time keeps growing on
                // later ticks at cover. Being seen resets it to 0.
                if (stableSince <= 0L) DownedManager.setDownedCoverStableSince(mob, now);
            } else {
                DownedManager.setDownedCoverStableSince(mob, 0L);
            }
            return;
        } else {
            // If we are away from cover, ensure stabilization timer is reset.
            try { DownedManager.setDownedCoverStableSince(mob, 0L); } catch (Throwable ignored) {}
        }

        double speed = 0.35;
        try {
            // 0.35 is kept when the config value cannot be read.
            speed = TeamConfig.COMMON.downedCrawlSpeed.get();
        } catch (Throwable ignored) {
        }

        // Downed crawl must not be sprinty.
        speed = DownedMovementPolicy.sanitizeCrawlNavSpeed(speed);

        // Refine destination via graph waypoint, but keep it inside the world border.
        Vec3 moveTarget = coverPos;
        // A failed waypoint lookup falls back to the cover point itself.
        try { moveTarget = NodeRouter.getWaypoint(mob, coverPos); } catch (Throwable ignored) { moveTarget = coverPos; }
        // If the waypoint came back null, clampToWorldBorder returns null and the else branch
        // below moves straight to coverPos.
        try { moveTarget = clampToWorldBorder(moveTarget, 0.75D); } catch (Throwable ignored) { moveTarget = coverPos; }

        if (moveTarget != null) {
            TacticalCoverPlanner.moveToCover(mob, moveTarget, speed);
        } else {
            TacticalCoverPlanner.moveToCover(mob, coverPos, speed);
        }
        // Look at enemy while crawling (best-effort)
        if (threat != null && threat.m_6084_()) {
            // Looks only at a live threat, with both turn limits set to 30.
            try { mob.m_21563_().m_24960_(threat, 30.0f, 30.0f); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads the mirrored NBT marker and reports whether the mob is within 3 blocks of it. A
     * missing marker or any read failure gives false.
     */
    private boolean tm_isAtCoverMarker() {
        try {
            var t = NbtKeys.persistent(mob);
            if (!t.m_128471_("tm_downed_cover_has")) return false;
            double x = t.m_128459_("tm_downed_cover_x");
            double y = t.m_128459_("tm_downed_cover_y");
            double z = t.m_128459_("tm_downed_cover_z");
            Vec3 p = new Vec3(x, y, z);
            return mob.m_20182_().m_82557_(p) <= 9.0; // 3.0^2
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A failure while reading the flag counts as no request.
     */
    private boolean tm_shouldForceCoverRepick() {
        try {
            return NbtKeys.persistent(mob).m_128471_(TAG_FORCE_REPICK);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Request a one-shot cover repick from outside.
     */
    public static void requestCoverRepick(LivingEntity entity) {
        // Works on any LivingEntity, and the flag takes effect the next time this goal ticks on
        // that entity. The marker is cleared too, so tm_isAtCoverMarker reports false until a new
        // point is broadcast.
        if (entity == null) return;
        try {
            var t = NbtKeys.persistent(entity);
            t.m_128379_(TAG_FORCE_REPICK, true);
            t.m_128379_("tm_downed_cover_has", false);
            t.m_128473_("tm_downed_cover_x");
            t.m_128473_("tm_downed_cover_y");
            t.m_128473_("tm_downed_cover_z");
        } catch (Throwable ignored) {}
    }


    /**
     * Hard clamp: keep target inside world border (with margin).
     * If the border is huge or in a transient/no-clamp state, return candidate as-is.
     */
    private Vec3 clampToWorldBorder(Vec3 candidate, double margin) {
        if (candidate == null) return null;
        // !(margin > 0) rejects NaN and non-positive values, and infinity is caught separately;
        // all of these fall back to 0.75.
        if (!(margin > 0.0D) || Double.isNaN(margin) || Double.isInfinite(margin)) margin = 0.75D;
        try {
            // A non-server level, a null border or an invalid size leaves the candidate unchanged.
            if (!(mob.m_9236_() instanceof ServerLevel sl)) return candidate;
            WorldBorder border = sl.m_6857_();
            if (border == null) return candidate;

            double size = border.m_61959_();
            if (!(size > 0.0D) || Double.isNaN(size) || Double.isInfinite(size)) return candidate;

            // Vanilla default/"no-clamp" huge size
            if (size >= 5.9999967E7D) return candidate;

            // Avoid clamping during shrinking to tiny transient sizes
            BorderStatus st = null;
            try { st = border.m_61954_(); } catch (Throwable ignored) {}
            if (st == BorderStatus.SHRINKING && size <= 8.0D) return candidate;

            // Bounds are pulled inward by margin. Example: a border running from -100 to 100 in X
            // with margin 0.75 allows -99.25 to 99.25, so x=120 becomes 99.25. y is never changed.
            double minX = border.m_61955_() + margin;
            double maxX = border.m_61957_() - margin;
            double minZ = border.m_61956_() + margin;
            double maxZ = border.m_61958_() - margin;

            // If margin collapses the allowed rectangle, center within it
            if (minX > maxX) { double c = (minX + maxX) * 0.5D; minX = c; maxX = c; }
            if (minZ > maxZ) { double c = (minZ + maxZ) * 0.5D; minZ = c; maxZ = c; }

            double x = candidate.f_82479_;
            double z = candidate.f_82481_;
            if (x < minX) x = minX;
            if (x > maxX) x = maxX;
            if (z < minZ) z = minZ;
            if (z > maxZ) z = maxZ;

            // When nothing moved, the same instance is returned instead of a new Vec3.
            if (x == candidate.f_82479_ && z == candidate.f_82481_) return candidate;
            return new Vec3(x, candidate.f_82480_, z);
        } catch (Throwable ignored) {
            // Any failure leaves the candidate as given.
            return candidate;
        }
    }

    /**
     * Runs at start and on every tick, so whatever sets these between ticks is undone. It passes
     * null to m_6710_ and false to m_21561_, and calls m_5810_ when m_6117_ is true.
     */
    private void clearCombat() {
        try {
            mob.m_6710_(null);
            mob.m_21561_(false);
        } catch (Throwable ignored) {}
        try {
            if (mob.m_6117_()) mob.m_5810_();
        } catch (Throwable ignored) {}
    }

    private void sendCoverPos(boolean hasPos, Vec3 pos) {
        if (mob == null) return;
        if (!(mob.m_9236_() instanceof ServerLevel)) return;
        MinecraftServer server = mob.m_9236_().m_7654_();
        if (server == null) return;
        // A team id of 0 or less means no team, so nothing is sent.
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        if (teamId <= 0) return;
        // With hasPos false the packet carries zeros along with the false flag.
        double x=0, y=0, z=0;
        if (hasPos && pos != null) {
            x = pos.f_82479_; y = pos.f_82480_; z = pos.f_82481_;
        }
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
            if (sp == null) continue;
            // A failed team lookup skips that player.
            try { if (TeamManager.getTeamId(sp.m_20148_()) != teamId) continue; } catch (Throwable ignored) { continue; }
            // Only players in the same level object qualify.
            if (sp.m_9236_() != mob.m_9236_()) continue;
            // 16384 is 128 squared. If the distance check throws, the player still gets the
            // update.
            try { if (sp.m_20280_(mob) > 128.0 * 128.0) continue; } catch (Throwable ignored) {}
            // The packet identifies the mob by its m_19879_ value.
            NetworkHandler.sendTo(sp, new S2CDownedCoverPos(mob.m_19879_(), hasPos, x, y, z));
        }
    }

}
