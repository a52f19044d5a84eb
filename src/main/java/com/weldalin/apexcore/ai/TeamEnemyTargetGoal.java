package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.integration.RaidPrepHold;
import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamPingManager;
import com.weldalin.apexcore.team.EnemyContact;
import com.weldalin.apexcore.team.TeamBattlefieldMemory;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.TeamTargetArbitration;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.util.function.Predicate;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Enemy targeting for team members.
 * <p>
 * Filters targets:
 * <ul>
 *   <li>Players on the same team → denied</li>
 *   <li>Players on an allied team → denied (unless secretly hostile)</li>
 *   <li>Mobs from the same team → denied</li>
 *   <li>Mobs from an allied team → denied (unless secretly hostile)</li>
 *   <li>Remaining targets must pass detection and field-of-view checks</li>
 * </ul>
 * This prevents allies and teammates from attacking each other.
 */
public class TeamEnemyTargetGoal extends NearestAttackableTargetGoal<LivingEntity> {

    private static final long LOST_LOS_MEMORY_TICKS = 40L;

    private LivingEntity trackedTarget;
    private long lastSeenTick = Long.MIN_VALUE;
    private Vec3 lastSeenPos;
    private boolean lostContactReported;

    private static Predicate<LivingEntity> makePredicate(Mob owner) {
        return target -> {
            // First: mobs in offscreen mode use vanilla targeting, so this goal
            // never picks a target for them.
            try {
                // If these checks throw, the exception is swallowed and filtering continues as if
                // they had passed.
                if (OffscreenAiUtil.shouldUseVanillaTargeting(owner)) return false;
            } catch (Throwable ignored) {}

            // Second: if this owner is locked in a reviving operation, never
            // allow targeting — revive locks must prevent engaging entities.
            try {
                if (owner.m_19880_().contains("tm_reviving_lock")) return false;
            } catch (Throwable ignored) {}
            if (!TeamParticipationPolicy.isSquadParticipant(owner)) return false;
            // Apply raid/prep holds: suppress attacks for non-edge roles.
            int myTeamEarly = TeamManager.getTeamId(owner.m_20148_());
            // Team id 0 means no team, so the holds and the lookout gate apply only to team
            // members.
            if (myTeamEarly != 0) {
                // Respect global Raid Prep hold flag.
                if (RaidPrepHold.shouldSuppressAttacks(myTeamEarly) && TeamManager.getRole(owner.m_20148_()) != TeamRole.EDGE) {
                    return false;
                }
                // Respect lookout assignment: the EDGE member assigned as lookout
                // does not pick targets.
                LookoutManager.LookoutOrder lo = LookoutManager.get(myTeamEarly);
                if (lo != null) {
                    try {
                        // Only EDGE role members are gated.
                        if (TeamManager.getRole(owner.m_20148_()) == TeamRole.EDGE
                                && lo.assigned != null && lo.assigned.equals(owner.m_20148_())) {
                            return false;
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // No target at all, or self → deny.
            if (target == null || target == owner) return false;

            if (TrainingIsolation.shouldDenyCrossArenaInteraction(owner, target)) {
                return false;
            }

            // ── Player target ──────────────────────────────────────────────
            if (target instanceof Player pl) {
                // Players failing either of these checks are never targeted, whatever their team.
                if (pl.m_5833_() || pl.m_7500_()) return false;

                int myTeam     = TeamManager.getTeamId(owner.m_20148_());
                int playerTeam = TeamManager.getTeamId(pl.m_20148_());

                // Same or allied team → deny.
                if (myTeam != 0 && playerTeam != 0) {
                    if (AllianceManager.isAllied(myTeam, playerTeam)) {
                        if (!AllianceManager.isSecretHostile(myTeam, playerTeam)) {
                            return false;
                        }
                    } else if (playerTeam == myTeam) {
                        return false;
                    }
                } else if (myTeam != 0 && playerTeam == myTeam) {
                    return false;
                }

                // Detection check: sound detection.
                boolean detected = SoundAttractHelper.canMobDetectPlayer(owner, pl, () -> true);
                if (!detected) return false;

                // A player must be both detected and inside the field of view. If the
                // field-of-view check throws, detection alone is accepted.
                try {
                    boolean fov = DetectionUtil.isTargetInFov(owner, pl);
                    if (fov) return true;
                } catch (Throwable ignored) {
                    // FOV check failed; fall back to the sound detection result.
                    return true;
                }

                // Not in FOV — deny (sound alone is insufficient).
                return false;
            }

            // ── Mob target ─────────────────────────────────────────────────
            if (target instanceof Mob other) {
                int myTeam    = TeamManager.getTeamId(owner.m_20148_());
                int otherTeam = TeamManager.getTeamId(other.m_20148_());

                // Same team → deny.
                if (myTeam == 0 && otherTeam != 0) {
                    // fallthrough to detection checks
                } else if (myTeam != 0 && otherTeam != 0) {
                    if (otherTeam == myTeam) return false;
                } else {
                    // One side has no team -> deny to avoid cross-team accidental targeting
                    return false;
                }

                // Allied team → deny.
                if (AllianceManager.isAllied(myTeam, otherTeam)) {
                    if (!AllianceManager.isSecretHostile(myTeam, otherTeam)) {
                        return false;
                    }
                }

                // Other-team mob must be in this mob's field of view.
                boolean inside = DetectionUtil.isTargetInFov(owner, other);
                if (!inside) return false;
                return true;
            }

            return false;
        };
    }

    /**
     * The predicate is bound to this mob, so every team check is made from its point of view.
     */
    public TeamEnemyTargetGoal(Mob mob) {
        // reciprocalChance = 0  → check for targets every time the goal is evaluated.
        // mustSee = false       → visibility is handled by the predicate.
        // mustReachTarget = false → no pathing check here.
        super(mob, LivingEntity.class, 0, false, false, makePredicate(mob));
    }

    @Override
    public void m_8056_() {
        LivingEntity current = this.f_26135_.m_5448_();
        super.m_8056_();

        LivingEntity target = this.f_26050_;
        if (target == null || !target.m_6084_()) {
            return;
        }

        syncTrackedTarget(target);

        // An already held live target is weighed as stale memory against the new one as a fresh
        // visible threat. If the old one wins, the new target is neither recorded to team memory
        // nor pinged.
        if (current != null && current != target && current.m_6084_()) {
            TeamTargetArbitration.Candidate currentCandidate = new TeamTargetArbitration.Candidate(
                TeamTargetArbitration.Kind.STALE_MEMORY,
                DetectionUtil.isSeenBy(this.f_26135_, current),
                DetectionUtil.isSeenBy(this.f_26135_, current),
                this.f_26135_.m_20280_(current)
            );
            TeamTargetArbitration.Candidate incomingCandidate = new TeamTargetArbitration.Candidate(
                TeamTargetArbitration.Kind.FRESH_VISIBLE_THREAT,
                DetectionUtil.isSeenBy(this.f_26135_, target),
                true,
                this.f_26135_.m_20280_(target)
            );
            if (!TeamTargetArbitration.shouldReplace(currentCandidate, incomingCandidate)) {
                this.f_26135_.m_6710_(current);
                return;
            }
        }

        int teamId = TeamManager.getTeamId(this.f_26135_.m_20148_());
        // Teamless mobs (id 0 or below) still keep the target, but they write no battlefield
        // memory and send no pings.
        if (teamId <= 0) {
            return;
        }

        TeamBattlefieldMemory.recordEnemySeen(
            teamId,
            target.m_20148_(),
            TeamManager.getTeamId(target.m_20148_()),
            this.f_26135_.m_9236_().m_46472_().m_135782_().toString(),
            target.m_20182_(),
            this.f_26135_.m_20148_(),
            this.f_26135_.m_9236_().m_46467_(),
            EnemyContact.Source.SIGHT
        );

        // Team ping system: report the new target immediately.
        // Call only when this goal starts (new target acquired) to avoid spam.
        try {
            // If the config value can't be read, no ping is sent.
            if (!TeamConfig.COMMON.enableTeamPingSystem.get()) return;
        } catch (Throwable t) {
            return;
        }

        // The participation policy decides whether this mob may emit pings.
        if (!TeamParticipationPolicy.canEmitPing(this.f_26135_)) return;
        // Suppress pings during special orders (e.g., RETREAT).
        try {
            TeamOrders.Order order = TeamOrders.getOrder(teamId);
            if (order == TeamOrders.Order.RETREAT) return;
        } catch (Throwable ignored) {}

        // If configured, only allow LEADER or EDGE to ping.
        try {
            if (TeamConfig.COMMON.pingOnlyFromLeadersAndEdges.get()) {
                TeamRole role = TeamManager.getRole(this.f_26135_.m_20148_());
                if (role != TeamRole.LEADER && role != TeamRole.EDGE) return;
            }
        } catch (Throwable ignored) {}

        TeamPingManager.mobPingSmart(this.f_26135_, target);
    }

    @Override
    public void m_8037_() {
        LivingEntity target = this.f_26135_.m_5448_();
        // If the world time can't be read, now stays 0, and the lost-contact timing is measured
        // against 0.
        long now = 0L;
        try {
            now = this.f_26135_.m_9236_().m_46467_();
        } catch (Throwable ignored) {}

        if (target == null || !target.m_6084_()) {
            clearTracking();
            return;
        }

        // Switching to a new target restarts its sighting clock, so every new target gets the full
        // 40-tick grace period.
        if (trackedTarget != target) {
            syncTrackedTarget(target);
        }

        boolean seen = false;
        try {
            seen = DetectionUtil.isSeenBy(this.f_26135_, target);
        } catch (Throwable ignored) {}

        if (seen) {
            lastSeenTick = now;
            try {
                lastSeenPos = target.m_20182_();
            } catch (Throwable ignored) {}
            lostContactReported = false;
            return;
        }

        // MIN_VALUE means no sighting has been stored, so nothing is reported. Checking it first
        // also keeps the subtraction from overflowing. A target must stay unseen for 40 ticks (two
        // seconds at 20 ticks per second) before contact counts as lost.
        if (lastSeenTick == Long.MIN_VALUE || now - lastSeenTick < LOST_LOS_MEMORY_TICKS) {
            return;
        }

        int teamId = TeamManager.getTeamId(this.f_26135_.m_20148_());
        // Contact loss is reported once per loss. A new sighting or a target switch re-arms the
        // report. Without a team (id 0 or below) or a last seen position, nothing is reported and
        // tracking is kept.
        if (!lostContactReported && teamId > 0 && lastSeenPos != null) {
            String dimensionKey = this.f_26135_.m_9236_().m_46472_().m_135782_().toString();
            double dist = this.f_26135_.m_20182_().m_82554_(lastSeenPos);
            // Search radius is 0.75 of the current distance to the last seen spot, clamped to
            // 8..24. For example, 20 blocks gives 15, 4 gives 8 and 40 gives 24.
            double radius = Math.max(8.0, Math.min(24.0, Math.max(8.0, dist * 0.75)));

            TeamBattlefieldMemory.recordEnemyLost(teamId, target.m_20148_(), now);
            TeamBattlefieldMemory.recordSuspectedZone(
                teamId,
                dimensionKey,
                lastSeenPos,
                radius,
                now,
                0.85
            );
            TeamOrders.reportThreat(
                teamId,
                lastSeenPos,
                target.m_7755_().getString(),
                now,
                target.m_20148_(),
                TeamOrders.Order.SUPPRESSION
            );
            lostContactReported = true;
            try {
                if (this.f_26135_.m_6779_(target)) {
                    this.f_26135_.m_6710_(null);
                }
            } catch (Throwable ignored) {}
            clearTracking();
        }
    }

    @Override
    public void m_8041_() {
        super.m_8041_();
        clearTracking();
    }

    @Override
    public boolean m_183429_() {
        // Tick every game tick so lost-contact timing stays accurate.
        return true;
    }

    /**
     * The last seen tick and position reset to now and the target's current position, so
     * lost-contact timing starts from acquisition.
     */
    private void syncTrackedTarget(LivingEntity target) {
        this.trackedTarget = target;
        this.lostContactReported = false;
        try {
            this.lastSeenTick = this.f_26135_.m_9236_().m_46467_();
            this.lastSeenPos = target.m_20182_();
        } catch (Throwable ignored) {}
    }

    /**
     * Resets to the no-sighting sentinel so a later target never inherits the old timing.
     */
    private void clearTracking() {
        this.trackedTarget = null;
        this.lastSeenTick = Long.MIN_VALUE;
        this.lastSeenPos = null;
        this.lostContactReported = false;
    }
}
