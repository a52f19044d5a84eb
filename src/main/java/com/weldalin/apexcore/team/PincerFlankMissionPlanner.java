/*
 * Builds a pincer flank mission for one team member against a target. plan and traceCandidates
 * share the same steps: flatten the push direction and take a perpendicular lateral axis. They
 * then collect team mobs sorted by UUID string and lay out route, staging and final waypoints on a
 * side picked per mob. Each waypoint is clamped to the world border, snapped to a pathable point
 * and scored through PincerFlankMissionPolicy. plan keeps only the best allowed candidate as a
 * FORM-phase Mission, while traceCandidates reports every mob member with its reason and numbers.
 * Most helpers catch any Throwable and fall back to a fixed value.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.ai.NodeRouter;
import com.weldalin.apexcore.ai.WorldBorderHelper;
import com.weldalin.apexcore.ai.intent.RoleAwareCostModel;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.orders.TeamOrders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side planner that chooses an eligible flanker and a three-waypoint
 * mission for the pincer system.
 */
public final class PincerFlankMissionPlanner {
    private PincerFlankMissionPlanner() {}

    /**
     * plan always creates the mission with a null abortReason; generation and expiryTick are tick
     * values.
     */
    public record Mission(UUID flankerUuid,
                           Vec3 stagingPos,
                           Vec3 routePos,
                           Vec3 finalPos,
                           TeamOrders.PincerMissionPhase phase,
                           long generation,
                           long expiryTick,
                           String abortReason) {}

    public record CandidateTrace(UUID uuid,
                                 boolean eligible,
                                 String reason,
                                 TeamRole role,
                                 boolean ranged,
                                 boolean leader,
                                 boolean downed,
                                 boolean revivingLock,
                                 Vec3 position,
                                 Vec3 stagingPos,
                                 Vec3 routePos,
                                 Vec3 finalPos,
                                 double routeMultiplier,
                                 double score) {}

    @Nullable
    public static Mission plan(ServerLevel level,
                                int teamId,
                                LivingEntity target,
                                Vec3 anchor,
                                Vec3 pushDir,
                                long now) {
        // Any missing input, or a team id of zero or below, yields no mission.
        if (level == null || teamId <= 0 || target == null || anchor == null || pushDir == null) return null;

        // 75 degrees is used whenever the config value cannot be read.
        double flankAngle = 75.0;
        try {
            flankAngle = TeamConfig.COMMON.pincerFlankAngleDegrees.get();
        } catch (Throwable ignored) {}

        // The vertical part is dropped so waypoints are laid out on the horizontal plane. A
        // near-zero horizontal push falls back to the +Z axis.
        Vec3 direction = new Vec3(pushDir.f_82479_, 0.0, pushDir.f_82481_);
        if (direction.m_82556_() < 1e-6) {
            direction = new Vec3(0.0, 0.0, 1.0);
        }
        direction = direction.m_82541_();
        // The vector (-z, 0, x) is the horizontal perpendicular of the push direction, so offsets
        // along it move sideways relative to the push.
        Vec3 lateral = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_).m_82541_();

        List<Mob> eligible = new ArrayList<>();
        TeamManager.forEachMemberEntity(teamId, entity -> {
            if (!(entity instanceof Mob mob)) return;
            if (PincerFlankMissionPolicy.isEligible(mob, teamId)) {
                eligible.add(mob);
            }
        });
        // Sorting fixes the visit order that the tie-break below relies on. A later equal score
        // never has a smaller string, so the first-seen candidate keeps the tie.
        eligible.sort(Comparator.comparing(mob -> mob.m_20148_().toString()));

        // Choose the best-scoring mission across all eligible candidates;
        // equal scores go to the lowest UUID string.
        Mission bestMission = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Mob flanker : eligible) {
            // The parity of the UUID hash picks the side, so a given mob always flanks to the same
            // side for a given push direction.
            double side = (flanker.m_20148_().hashCode() & 1) == 0 ? 1.0 : -1.0;
            // At 75 degrees, sin is about 0.966, so the strength is about 17.4. Small angles are
            // floored at 6, so 10 degrees (about 3.1) becomes 6.
            double lateralStrength = Math.max(6.0, Math.abs(Math.sin(Math.toRadians(flankAngle))) * 18.0);
            // Route is scaled by the full strength sideways and 0.35 of it against the push.
            // Staging uses 0.60 sideways and 0.75 back, and final uses the full amount sideways
            // and 0.15 back. With 17.4, staging sits about 10.4 sideways and 13.0 back.
            Vec3 route = anchor.m_82549_(lateral.m_82490_(lateralStrength * side))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.35));
            Vec3 staging = anchor.m_82549_(lateral.m_82490_(lateralStrength * side * 0.60))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.75));
            Vec3 finalPos = anchor.m_82549_(lateral.m_82490_(lateralStrength * side))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.15));

            // Clamping comes before snapping, so the pathing lookups see the border-adjusted
            // points.
            route = clamp(level, route);
            staging = clamp(level, staging);
            finalPos = clamp(level, finalPos);
            route = ensurePathableWaypoint(flanker, route);
            staging = ensurePathableWaypoint(flanker, staging);
            finalPos = ensurePathableWaypoint(flanker, finalPos);
            if (route == null || staging == null || finalPos == null) {
                continue;
            }

            // Concealment is judged from the staging point, not from the flanker's current
            // position.
            boolean concealed = !hasLineOfSight(level, flanker, target, staging);
            boolean support = laneSafe(flanker, target, staging);
            boolean borderLegal = withinBorder(level, route) && withinBorder(level, staging) && withinBorder(level, finalPos);
            PincerFlankMissionPolicy.Score candidateScore = PincerFlankMissionPolicy.scoreRoute(
                    flanker, target, anchor, staging, route, finalPos, concealed, support, borderLegal);
            if (!candidateScore.allowed()) {
                continue;
            }
            if (candidateScore.value() > bestScore
                    || (candidateScore.value() == bestScore
                    && (bestMission == null
                    || flanker.m_20148_().toString().compareTo(bestMission.flankerUuid().toString()) < 0))) {
                // The mission lives at least 40 ticks whatever the configured TTL. The generation
                // uses the current tick but never drops below 1, so tick 0 gives generation 1.
                long expiry = now + Math.max(40L, TeamConfig.COMMON.pincerTtlTicks.get());
                long generation = now <= 0L ? 1L : now;
                bestMission = new Mission(flanker.m_20148_(), staging, route, finalPos,
                        TeamOrders.PincerMissionPhase.FORM, generation, expiry, null);
                bestScore = candidateScore.value();
            }
        }

        // This is null when no mob was eligible or every candidate was rejected.
        return bestMission;
    }

    /**
     * Traces every mob member of the team with its eligibility, scoring reason,
     * waypoints and route multiplier, using the same waypoint construction as
     * {@link #plan}.
     */
    public static List<CandidateTrace> traceCandidates(ServerLevel level,
                                                       int teamId,
                                                       LivingEntity target,
                                                       Vec3 anchor,
                                                       Vec3 pushDir) {
        List<CandidateTrace> traces = new ArrayList<>();
        if (level == null || teamId <= 0 || target == null || anchor == null || pushDir == null) {
            return traces;
        }
        double flankAngle = 75.0;
        try {
            flankAngle = TeamConfig.COMMON.pincerFlankAngleDegrees.get();
        } catch (Throwable ignored) { }

        Vec3 direction = new Vec3(pushDir.f_82479_, 0.0, pushDir.f_82481_);
        if (direction.m_82556_() < 1e-6) direction = new Vec3(0.0, 0.0, 1.0);
        direction = direction.m_82541_();
        Vec3 lateral = new Vec3(-direction.f_82481_, 0.0, direction.f_82479_).m_82541_();
        List<Mob> eligible = new ArrayList<>();
        // Unlike plan, every mob member is collected, and eligibility is recorded per row instead
        // of being used as a filter.
        TeamManager.forEachMemberEntity(teamId, entity -> {
            if (entity instanceof Mob mob) eligible.add(mob);
        });
        eligible.sort(Comparator.comparing(mob -> mob.m_20148_().toString()));
        for (Mob flanker : eligible) {
            boolean capabilityEligible = PincerFlankMissionPolicy.isEligible(flanker, teamId);
            TeamRole role = TeamManager.getRole(flanker.m_20148_());
            boolean ranged = RoleAwareCostModel.detect(flanker) == RoleAwareCostModel.Role.RANGED;
            boolean leader = role == TeamRole.LEADER;
            // Both flags stay false when the downed check or the tag lookup throws.
            boolean downed = false;
            boolean reviving = false;
            try {
                downed = DownedManager.isEnabled() && DownedManager.isDowned(flanker);
            } catch (Throwable ignored) { }
            try { reviving = flanker.m_19880_().contains("tm_reviving_lock"); }
            catch (Throwable ignored) { }
            double side = (flanker.m_20148_().hashCode() & 1) == 0 ? 1.0 : -1.0;
            double lateralStrength = Math.max(6.0,
                    Math.abs(Math.sin(Math.toRadians(flankAngle))) * 18.0);
            Vec3 route = clamp(level, anchor.m_82549_(lateral.m_82490_(lateralStrength * side))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.35)));
            Vec3 staging = clamp(level, anchor.m_82549_(lateral.m_82490_(lateralStrength * side * 0.60))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.75)));
            Vec3 finalPos = clamp(level, anchor.m_82549_(lateral.m_82490_(lateralStrength * side))
                    .m_82549_(direction.m_82490_(-lateralStrength * 0.15)));
            route = ensurePathableWaypoint(flanker, route);
            staging = ensurePathableWaypoint(flanker, staging);
            finalPos = ensurePathableWaypoint(flanker, finalPos);
            // A missing waypoint still yields a row. Both numbers are negative infinity, so the
            // row ranks below any scored one.
            if (route == null || staging == null || finalPos == null) {
                traces.add(new CandidateTrace(flanker.m_20148_(), capabilityEligible,
                        "missing pathable waypoint", role, ranged, leader, downed, reviving,
                        flanker.m_20182_(), staging, route, finalPos,
                        Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY));
                continue;
            }
            boolean concealed = !hasLineOfSight(level, flanker, target, staging);
            boolean support = laneSafe(flanker, target, staging);
            boolean borderLegal = withinBorder(level, route)
                    && withinBorder(level, staging) && withinBorder(level, finalPos);
            // Disallowed scores are still recorded, so the reason field shows why plan would skip
            // this mob.
            PincerFlankMissionPolicy.Score score = PincerFlankMissionPolicy.scoreRoute(
                    flanker, target, anchor, staging, route, finalPos, concealed, support, borderLegal);
            // Sums the three legs from the flanker through route and final to the target, and
            // divides by the direct flanker-to-target measure. Legs of 8, 5 and 7 against a direct
            // 10 give 2.0. A direct value of 0.01 or less reports 1.0 to avoid dividing by almost
            // zero.
            double cost = flanker.m_20182_().m_82554_(route)
                    + route.m_82554_(finalPos) + finalPos.m_82554_(target.m_20182_());
            double directCost = flanker.m_20182_().m_82554_(target.m_20182_());
            double routeMultiplier = directCost <= 0.01 ? 1.0 : cost / directCost;
            traces.add(new CandidateTrace(flanker.m_20148_(), capabilityEligible,
                    score.reason(), role, ranged, leader, downed, reviving,
                    flanker.m_20182_(), staging, route, finalPos,
                    routeMultiplier, score.value()));
        }
        return traces;
    }

    /**
     * Casts a ray from the flanker's eye height at the candidate point toward the target. The ray
     * hits block collision shapes and ignores fluids. A non-pathable candidate counts as visible,
     * so it is never concealed. Any exception returns false, which callers read as concealed.
     */
    public static boolean hasLineOfSight(ServerLevel level, Mob flanker, LivingEntity target, Vec3 candidate) {
        try {
            if (level == null || flanker == null || target == null || candidate == null) return false;
            if (!NodeRouter.isPathable(flanker, candidate)) return true;
            Vec3 eye = candidateEye(level, flanker, candidate);
            Vec3 targetPos = target.m_20299_(1.0f);
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, targetPos, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, flanker));
            // Block-only check: entities between the eye and the target do not break concealment.
            return hit == null || hit.m_6662_() == HitResult.Type.MISS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reports support whenever all three arguments are present and makes no world query.
     */
    private static boolean laneSafe(Mob flanker, LivingEntity target, Vec3 candidate) {
        return flanker != null && target != null && candidate != null;
    }

    /**
     * The standing height is m_20206_() times 0.90, clamped to 1.2–1.8, so 2.0 gives 1.8 and 1.0
     * gives 1.2. On a non-walkable point the scale and the upper cap are dropped, so 2.9 stays
     * 2.9.
     */
    private static Vec3 candidateEye(ServerLevel level, Mob mob, Vec3 candidate) {
        double eyeHeight = Math.max(1.2, Math.min(1.8, mob.m_20206_() * 0.90));
        Vec3 eye = new Vec3(candidate.f_82479_, candidate.f_82480_ + eyeHeight, candidate.f_82481_);
        if (level != null && !NodeRouter.isWalkable(mob, candidate)) {
            eye = new Vec3(candidate.f_82479_, candidate.f_82480_ + Math.max(1.2, mob.m_20206_()), candidate.f_82481_);
        }
        return eye;
    }

    /**
     * Any failure while reading the border counts as inside.
     */
    private static boolean withinBorder(ServerLevel level, Vec3 pos) {
        try {
            return level.m_6857_().m_156093_(pos.f_82479_, pos.f_82481_);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Falls back to the unclamped point if reading the border or clamping throws.
     */
    private static Vec3 clamp(ServerLevel level, Vec3 pos) {
        try {
            WorldBorder border = level.m_6857_();
            return WorldBorderHelper.clampToInside(border, pos, 1.0, true);
        } catch (Throwable ignored) {
            return pos;
        }
    }

    /**
     * Prefers the router's waypoint when it is pathable, then the desired point when it is
     * pathable, then whichever exists. An exception returns the desired point, so null comes back
     * only for null input.
     */
    private static Vec3 ensurePathableWaypoint(Mob mob, Vec3 desired) {
        if (mob == null || desired == null) return null;
        try {
            Vec3 waypoint = NodeRouter.getWaypoint(mob, desired);
            if (waypoint != null && NodeRouter.isPathable(mob, waypoint)) return waypoint;
            if (NodeRouter.isPathable(mob, desired)) return desired;
            return waypoint != null ? waypoint : desired;
        } catch (Throwable ignored) {
            return desired;
        }
    }
}
