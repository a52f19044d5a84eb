package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.team.TeamManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Perception checks for team mobs. Sound Attract's stealth/FOV/LOS answers come first (through
 * SoundAttractHelper); the fallbacks here are a view cone, a base detection range and a multi-ray
 * sight test that sees past glass and partial cover. Direct sightings are shared with the
 * observer's team through TeamVisibilityExposure.
 */
public final class DetectionUtil {
    /** Fallback range when Sound Attract gives none; matches the usual mob follow range. */
    static final double BASE_DETECTION_RANGE = 32.0;
    /** Players notice mobs within this range. */
    static final double PLAYER_VIEW_RANGE = 64.0;
    /** Half-angles of the view cones, as cosines: mobs 60 degrees, players 70 degrees. */
    private static final double MOB_FOV_COS = Math.cos(Math.toRadians(60.0));
    private static final double PLAYER_FOV_COS = Math.cos(Math.toRadians(70.0));
    /** Anything this close is noticed whatever the facing. */
    private static final double NEAR_SENSE_SQR = 2.0 * 2.0;
    /** How long a sighting stays shared with the observer's team. */
    static final int EXPOSURE_TTL_TICKS = 40;

    /** isSeenBy answers within one game tick, keyed by observer and target entity ids. */
    private static final Map<Long, Boolean> SEEN_CACHE = new HashMap<>();
    private static long seenCacheTick = Long.MIN_VALUE;

    private DetectionUtil() {}

    /**
     * True when observer sees target directly (range, view cone, line of sight), or when the
     * observer's team has the target exposed by another member's recent sighting.
     */
    public static boolean isSeenBy(LivingEntity observer, LivingEntity target) {
        if (observer == null || target == null || observer == target) return false;
        if (!observer.m_6084_() || !target.m_6084_()) return false;
        Level level = observer.m_9236_();
        if (level == null || target.m_9236_() != level) return false;
        long now = level.m_46467_();
        long key = ((long) observer.m_19879_() << 32) ^ (target.m_19879_() & 0xFFFFFFFFL);
        if (seenCacheTick != now) {
            SEEN_CACHE.clear();
            seenCacheTick = now;
        }
        Boolean cached = SEEN_CACHE.get(key);
        if (cached != null) return cached;
        boolean seen = computeSeen(observer, target, now);
        SEEN_CACHE.put(key, seen);
        return seen;
    }

    private static boolean computeSeen(LivingEntity observer, LivingEntity target, long now) {
        int teamId = 0;
        try { teamId = TeamManager.getTeamId(observer.m_20148_()); } catch (Throwable ignored) {}
        double distSqr = observer.m_20280_(target);
        boolean direct;
        if (observer instanceof Mob mob) {
            double range = getDetectionRange(mob, target);
            direct = distSqr <= range * range
                    && (distSqr <= NEAR_SENSE_SQR || isTargetInFov(mob, target))
                    && hasSmartLineOfSight(mob, target);
        } else {
            direct = distSqr <= PLAYER_VIEW_RANGE * PLAYER_VIEW_RANGE
                    && inCone(observer, target, PLAYER_FOV_COS)
                    && hasSmartLineOfSight(observer, target);
        }
        if (direct) {
            if (teamId > 0 && observer instanceof Mob) {
                TeamVisibilityExposure.expose(target.getPersistentData(), target.m_19880_(), teamId, now, EXPOSURE_TTL_TICKS);
            }
            return true;
        }
        if (teamId <= 0) return false;
        TeamVisibilityExposure.cleanupExpired(target.getPersistentData(), target.m_19880_(), now);
        return TeamVisibilityExposure.isExposedToTeam(target.getPersistentData(), target.m_19880_(), teamId, now);
    }

    public static boolean isTargetInFov(Mob observer, LivingEntity target) {
        if (observer == null || target == null) return false;
        return SoundAttractHelper.isTargetInFov(observer, target, false, () -> inCone(observer, target, MOB_FOV_COS));
    }

    public static boolean canDetectPlayer(Mob observer, Player target) {
        if (observer == null || target == null) return false;
        return SoundAttractHelper.canMobDetectPlayer(observer, target, () -> withinRangeAndSight(observer, target));
    }

    public static boolean canDetectMob(Mob observer, Mob target) {
        if (observer == null || target == null || !target.m_6084_()) return false;
        return withinRangeAndSight(observer, target);
    }

    /** Sound Attract's stealth range when it has one, else the base range (halved for crouching targets). */
    public static double getDetectionRange(Mob observer, LivingEntity target) {
        if (observer == null || target == null) return 0.0;
        return SoundAttractHelper.getRealisticStealthDetectionRange(target, observer, observer.m_9236_(),
                () -> target.m_20089_() == Pose.CROUCHING ? BASE_DETECTION_RANGE * 0.5 : BASE_DETECTION_RANGE);
    }

    /**
     * Sight from the observer's eyes to the target's eyes, chest or feet; any clear ray counts, so
     * a target half behind a low wall is still seen. Glass does not block.
     */
    public static boolean hasSmartLineOfSight(LivingEntity observer, LivingEntity target) {
        if (observer == null || target == null) return false;
        if (observer instanceof Mob mob) {
            return SoundAttractHelper.hasSmartLineOfSight(mob, target, () -> raysClear(observer, target));
        }
        return raysClear(observer, target);
    }

    private static boolean withinRangeAndSight(Mob observer, LivingEntity target) {
        double range = getDetectionRange(observer, target);
        return observer.m_20280_(target) <= range * range && hasSmartLineOfSight(observer, target);
    }

    private static boolean inCone(LivingEntity observer, LivingEntity target, double cosHalfAngle) {
        Vec3 look = observer.m_20154_();
        Vec3 to = target.m_20299_(1.0f).m_82546_(observer.m_20299_(1.0f));
        double len = to.m_82553_();
        if (len < 1.0e-6 || look == null) return true;
        return look.m_82526_(to) / (len * Math.max(1.0e-6, look.m_82553_())) >= cosHalfAngle;
    }

    static boolean raysClear(LivingEntity observer, LivingEntity target) {
        Level level = observer.m_9236_();
        if (level == null) return false;
        Vec3 eye = observer.m_20299_(1.0f);
        Vec3 feet = target.m_20182_();
        double h = target.m_20206_();
        return rayClear(level, eye, target.m_20299_(1.0f))
                || rayClear(level, eye, feet.m_82520_(0.0, h * 0.5, 0.0))
                || rayClear(level, eye, feet.m_82520_(0.0, Math.min(0.3, h * 0.2), 0.0));
    }

    private static boolean rayClear(Level level, Vec3 from, Vec3 to) {
        final boolean[] blocked = {false};
        DdaVoxelLos.walk(from, to, (pos, t) -> {
            if (blocksSight(level, pos)) {
                blocked[0] = true;
                return false;
            }
            return true;
        });
        return !blocked[0];
    }

    /** Colliding blocks block sight unless they are glass; fluids and plants do not. */
    static boolean blocksSight(Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state.m_60812_(level, pos).m_83281_()) return false;
        return !isGlass(state);
    }

    static boolean isGlass(BlockState state) {
        try {
            return state.m_60734_().m_7705_().contains("glass");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
