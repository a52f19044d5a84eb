/*
 * Drives an EDGE team mob to spot a threat, run back to its player leader and report it. The start
 * check picks a threat in priority order: a stored emergency position first, then the mob's own
 * current target if it can see it, then the nearest valid enemy it can see within 64 blocks. The
 * leader, position, name and team it finds are stored in fields that the start, tick and stop
 * steps then share. The report is made in sendCue once the mob is within the arrival radius, and
 * the stop step then clears the fields.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.util.EdgeEmergencyUtil;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * EDGE sighting goal:
 * - Triggers on a stored emergency position, or on a valid enemy the EDGE can see
 *   (its current target or the nearest one within 64 blocks).
 * - The EDGE then runs back to its player leader and sends a cue-only message with direction and distance.
 * - Reports are throttled per EDGE by edgeReportCooldownTicks unless a LOOKOUT order is pending.
 */
public class EdgeReportThreatGoal extends Goal {

    private final Mob mob;
    /**
     * Set only by the start check, and only to an online ServerPlayer leader. The stop step nulls
     * it, which makes the tick and the continue check bail out.
     */
    private ServerPlayer leader;
    /**
     * Filled by whichever path of the start check succeeds; sendCue sends nothing while this is
     * null.
     */
    private Vec3 threatPos;
    private String threatName;
    private int threatTeam;
    private long lastReportTick;

    /**
     * True from the start step until the stop step. Without it the continue check fails, so a
     * report sent on start ends the goal at once.
     */
    private boolean active;

    public EdgeReportThreatGoal(Mob mob) {
        this.mob = mob;
        // Claims move, look and target together because the goal steers the mob, turns it toward
        // the leader and clears its target.
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.TARGET));
    }

    /**
     * Filters candidates for both the current-target path and the nearby scan; team 0 means an
     * entity with no team.
     */
    private boolean isValidThreat(LivingEntity cand, int myTeam) {
        if (cand instanceof Player op && (op.m_5833_() || op.m_7500_())) {
            return false;
        }
        if (SuppressionDummyUtil.isSuppressionDummy(cand)) {
            return false;
        }
        int targetTeam = TeamManager.getTeamId(cand.m_20148_());
        // Applies only when the EDGE has a real team; for example team 3 skips any candidate whose
        // team id is -4.
        if (myTeam > 0 && targetTeam == -(myTeam + 1)) {
            return false;
        }
        if (targetTeam == myTeam) {
            return false;
        }
        // Allies are passed over unless also marked secretly hostile; team 0 never reaches the
        // alliance lookup.
        if (targetTeam != 0 && AllianceManager.isAllied(myTeam, targetTeam) && !AllianceManager.isSecretHostile(myTeam, targetTeam)) {
            return false;
        }
        // If the setting is on, or the config can't be read, unteamed entities are ignored, so
        // only members of other teams count.
        if (safeBool(() -> TeamConfig.COMMON.preventPassiveTargeting.get(), true) && targetTeam == 0) {
            if (safeBool(() -> TeamConfig.COMMON.debug.get(), false)) {
                ApexCoreMod.LOGGER.debug("[EdgeReport] {} ignoring non-team entity {} (prevent_passive_targeting=true)",
                        mob.m_7755_().getString(), cand.m_7755_().getString());
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean m_8036_() {
        // Both switches count as on when the config value is null or unreadable.
        if (!safeBool(() -> TeamConfig.COMMON.realLeaderMode.get(), true)) return false;
        if (!safeBool(() -> TeamConfig.COMMON.edgeReportEnabled.get(), true)) return false;

        UUID id = mob.m_20148_();
        if (TeamManager.getRole(id) != TeamRole.EDGE) return false;
        int teamId = TeamManager.getTeamId(id);
        if (teamId <= 0) return false; // solo/none => don't auto-scan on its own

        // Must have an online leader to report to
        LivingEntity leaderEntity = TeamManager.getLeaderEntity(teamId);
        // A leader that is missing or not a ServerPlayer stops the goal, since the cue is sent as
        // a player message.
        if (!(leaderEntity instanceof ServerPlayer sp)) return false;
        leader = sp;

        // 0) Emergency path: report the stored emergency position right away
        LivingEntity vanillaTarget = mob.m_5448_();
        try {
            // Runs before the order and cooldown checks, so a stored emergency is reported even
            // while an order is active or the cooldown is running. A NaN coordinate falls through
            // to the normal checks instead.
            if (EdgeEmergencyUtil.hasEmergency(mob)) {
                CompoundTag t = mob.getPersistentData();
                double ex = t.m_128459_("tm_edge_emergency_x");
                double ey = t.m_128459_("tm_edge_emergency_y");
                double ez = t.m_128459_("tm_edge_emergency_z");
                if (!Double.isNaN(ex) && !Double.isNaN(ey) && !Double.isNaN(ez)) {
                    threatPos = new Vec3(ex, ey, ez);
                    threatName = t.m_128441_("tm_edge_emergency_name") ? t.m_128461_("tm_edge_emergency_name") : "";
                    try {
                        threatTeam = t.m_128451_("tm_edge_emg_team");
                    } catch (Throwable ignored) {
                        // A failed team read leaves the threat's team as 0.
                        threatTeam = 0;
                    }
                    return true;
                }
            }
        } catch (Throwable ignored) { }

        // 1) If a team order is active, do not independently report.
        try {
            TeamOrders.Order ord = TeamOrders.getOrder(teamId);
            // Any order other than NONE blocks the target and scan paths, but not the emergency
            // path above.
            if (ord != TeamOrders.Order.NONE) return false;
        } catch (Throwable ignored) { }

        // 2) Throttle by edgeReportCooldownTicks against this edge's last report time
        Level lvl = mob.m_9236_();
        long now = lvl.m_46467_();
        long cd = safeInt(() -> TeamConfig.COMMON.edgeReportCooldownTicks.get(), 0);
        long prev = mob.getPersistentData().m_128454_("tm_edge_last_report");
        // Example: cooldown 200, last report at tick 1000, now 1100 gives 100 < 200, so the mob
        // stays silent unless its team has a pending LOOKOUT order.
        if (cd > 0 && now - prev < cd) {
            // Special case: always allow LOOKOUT-follow reports, even if cooldown hasn't elapsed
            boolean followingLookout = false;
            try {
                LookoutManager.LookoutOrder lo2 = LookoutManager.get(teamId);
                followingLookout = (lo2 != null);
            } catch (Throwable ignored) { followingLookout = false; }
            if (!followingLookout) return false;
        }

        // 3) Current vanilla target: report it if it is a valid threat and seen
        if (vanillaTarget != null && vanillaTarget.m_6084_() && isValidThreat(vanillaTarget, teamId)) {
            // An alive target that is not a valid threat is passed over; the nearby scan still
            // runs.
            boolean vSeen = DetectionUtil.isSeenBy(mob, vanillaTarget);
            // A valid target the mob cannot see falls through to the scan, which may still report
            // it.
            if (vSeen) {
                threatPos = vanillaTarget.m_20182_();
                threatName = vanillaTarget.m_5446_().getString();
                threatTeam = TeamManager.getTeamId(vanillaTarget.m_20148_());
                return true;
            }
        }

        // 4) Nearby fallback: detection-gated scan around the edge, nearest seen threat wins
        if (lvl instanceof ServerLevel sl) {
            // The search box grows the mob's bounding box by 64 blocks on every side.
            double r = 64.0;
            AABB box = mob.m_20191_().m_82400_(r);
            List<LivingEntity> cands;
            boolean useTickCache = false;
            try {
                useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                        && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false);
            } catch (Throwable ignored) { useTickCache = false; }
            // The cached query is used only when both performance switches are on; otherwise the
            // level is queried directly.
            if (useTickCache) {
                cands = TickEntityQueryCache.getLiving(sl, mob.m_20182_(), r, 16, 512);
            } else {
                cands = sl.m_6443_(LivingEntity.class, box, e -> e != mob && e.m_6084_());
            }
            LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
            for (LivingEntity cand : cands) {
                if (cand == null || !cand.m_6084_()) continue;
                if (cand == mob) continue;
                // Holds cached results to the same box the direct query uses.
                if (useTickCache && !cand.m_20191_().m_82381_(box)) continue;
                if (!isValidThreat(cand, teamId)) continue;
                boolean seen = DetectionUtil.isSeenBy(mob, cand);
                if (seen) {
                    double d2 = mob.m_20280_(cand);
                    // Squared distances are compared to avoid a square root; with strict
                    // less-than, the first of two equally close candidates wins.
                    if (d2 < bestD2) { bestD2 = d2; best = cand; }
                }
            }
            if (best != null) {
                threatPos = best.m_20182_();
                threatName = best.m_5446_().getString();
                threatTeam = TeamManager.getTeamId(best.m_20148_());
                return true;
            }
        }
        return false;
    }

    @Override
    public void m_8056_() {
        active = true;
        // Dropping the target keeps the mob running to the leader instead of chasing the threat;
        // the tick clears it again each time.
        mob.m_6710_(null);

        // If we started from emergency state, clear it
        try {
            // The emergency is cleared on start, so it is reported only once even if the run is
            // cut short.
            if (EdgeEmergencyUtil.hasEmergency(mob)) {
                EdgeEmergencyUtil.clearEmergency(mob);
                CompoundTag t = mob.getPersistentData();
                t.m_128473_("tm_edge_emergency_x");
                t.m_128473_("tm_edge_emergency_y");
                t.m_128473_("tm_edge_emergency_z");
                if (t.m_128441_("tm_edge_emergency_name")) t.m_128473_("tm_edge_emergency_name");
            }
        } catch (Throwable ignored) { }

        double arrive = safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 6.0);

        // Stop any TeamLookoutGoal
        try {
            // Any TeamLookoutGoal on this mob is stopped so it cannot pull the mob away during the
            // run.
            for (WrappedGoal entry : mob.f_21345_.m_148105_()) {
                net.minecraft.world.entity.ai.goal.Goal goal = entry.m_26015_();
                if (goal instanceof TeamLookoutGoal lg) {
                    lg.m_8041_();
                }
            }
        } catch (Throwable ignored) { }

        // Inside the arrival radius (default 6) the cue is sent and the goal stopped right away.
        // The continue check then fails because active is false.
        if (mob.m_20270_(leader) <= arrive) {
            // Already at leader: send cue now
            sendCue();
            // Prevent repeat due to lingering conditions
            this.m_8041_();
            return;
        }

        // Head to the leader at 1.3x speed
        try {
            Vec3 p = leader.m_20182_();
            // Movement goes through NavLimiter at speed 1.3; a failure here leaves the tick to try
            // again.
            NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.3D);
        } catch (Throwable ignored) { }
    }

    @Override
    public boolean m_8045_() {
        if (!active) return false;
        // The goal ends when the leader is gone or the flagged check on the leader fails, or once
        // the mob is inside the arrival radius.
        if (leader == null || leader.m_213877_()) return false;
        double arrive = safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 6.0);
        return mob.m_20270_(leader) > arrive;
    }

    @Override
    public void m_8037_() {
        if (leader == null) return;
        // Each tick the mob looks at the leader, renews the move order to the leader's current
        // position and drops any target it picked up.
        mob.m_21563_().m_148051_(leader);
        // Keep heading to the leader
        try {
            Vec3 p = leader.m_20182_();
            NavLimiter.maybeMoveTo(mob, p.f_82479_, p.f_82480_, p.f_82481_, 1.3D);
        } catch (Throwable ignored) { }
        if (mob.m_5448_() != null) mob.m_6710_(null);

        double arrive = safeDouble(() -> TeamConfig.COMMON.edgeReportArrivalRadius.get(), 6.0);
        if (mob.m_20270_(leader) <= arrive) {
            sendCue();
            this.m_8041_(); // will exit
        }
    }

    private void sendCue() {
        // The distance and direction are measured from the leader's position when the cue is sent,
        // not from the mob.
        if (leader == null || leader.m_213877_() || threatPos == null) return;
        Vec3 from = leader.m_20182_();
        double dx = threatPos.f_82479_ - from.f_82479_;
        double dz = threatPos.f_82481_ - from.f_82481_;
        // Uses horizontal distance only, with height ignored, and the cast below truncates it: dx
        // 3 and dz 4 give "(5m)".
        double dist = Math.sqrt(dx * dx + dz * dz);
        String dir = dirFrom(dx, dz);
        String msg = "Threat " + dir + " (" + (int) dist + "m)" + (threatName != null && !threatName.isEmpty() ? ": " + threatName : "");
        leader.m_5661_(Component.m_237113_(msg), true);
        // Record the threat in the team's orders and update this edge's report time
        long now = mob.m_9236_().m_46467_();
        int teamId = TeamManager.getTeamId(mob.m_20148_());
        // Every cue records the threat in the team's orders with the current game time.
        TeamOrders.reportThreat(teamId, threatPos, threatName, now, null);
        // This stamp is the last report time that the cooldown check in the start check reads.
        mob.getPersistentData().m_128356_("tm_edge_last_report", now);
        // Consume any pending LOOKOUT order for the team
        try {
            LookoutManager.LookoutOrder lo = LookoutManager.get(teamId);
            if (lo != null) {
                // A report uses up the team's LOOKOUT order, so the next report must again wait
                // out the cooldown.
                LookoutManager.clear(teamId);
            }
        } catch (Throwable ignored) { }
    }

    private static String dirFrom(double dx, double dz) {
        // North is -z, so dx 10, dz -10 gives atan2(10, 10) = 45 degrees; dx -5, dz 0 gives -90,
        // which becomes 270 below.
        double ang = Math.toDegrees(Math.atan2(dx, -dz)); // 0=N (-z), 90=E (+x), as TeamOrders
        if (ang < 0) ang += 360;
        // Each sector spans 45 degrees centred on its heading: 45 gives floor(67.5 / 45) = 1,
        // which is NE; 270 gives 6, which is W; 350 gives 8, and & 7 wraps it to 0, which is N.
        int idx = (int) Math.floor((ang + 22.5) / 45.0) & 7;
        return switch (idx) {
            case 0 -> "N";
            case 1 -> "NE";
            case 2 -> "E";
            case 3 -> "SE";
            case 4 -> "S";
            case 5 -> "SW";
            case 6 -> "W";
            default -> "NW";
        };
    }

    @Override
    public void m_8041_() {
        // Resets the shared state so the next start check must find a leader and threat afresh;
        // threatTeam keeps its last value.
        active = false;
        mob.m_21573_().m_26573_();
        leader = null;
        threatPos = null;
        threatName = null;
    }

    /**
     * Returns the fallback when the supplier returns null or throws, so a missing or broken config
     * value never stops the goal.
     */
    private static boolean safeBool(Supplier<Boolean> supplier, boolean fallback) {
        try {
            Boolean value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same null-and-exception fallback as safeBool, for long values.
     */
    private static long safeLong(Supplier<Long> supplier, long fallback) {
        try {
            Long value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static int safeInt(Supplier<Integer> supplier, int fallback) {
        try {
            Integer value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    private static double safeDouble(Supplier<Double> supplier, double fallback) {
        try {
            Double value = supplier.get();
            return value != null ? value : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }
}
