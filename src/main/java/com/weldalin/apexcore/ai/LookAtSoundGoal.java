/*
 * Points the mob's look, through m_21563_, at the nearest sound reported by an optional
 * SoundTracker class that is found by reflection. Each tick, m_8037_ first defers to a live target
 * when eye contact is configured. Otherwise, on every Nth tick, it resolves the reflective method
 * once, reads the result's pos, range and weight fields, and drops sounds that are out of range or
 * already have a teammate next to them. The reflection state is static and shared by all
 * instances, while the teammate-nearby cache belongs to each goal. Errors inside the lookup are
 * caught and end that tick without effect.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.perf.TickEntityQueryCache;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LookAtSoundGoal extends Goal {

    private final Mob mob;
    /**
     * Counts ticks since m_8056_ last reset it, and the scan runs only when it is a multiple of
     * the configured interval.
     */
    private int tickCounter = 0;

    // Cache for team-combat: the teammate-nearby result is reused within the same game tick.
    private long tm_lastTeammateNearCheckTick = -1;
    private boolean tm_lastTeammateNear = false;

    // Additional teammate-nearby cache key: if the target sound position or our team identity changes,
    // invalidate the cached proximity result even within the same server tick.
    private long tm_lastTeammateNearPos = Long.MIN_VALUE;
    /**
     * Starts at 0, which never matches a live key, because the cache is only consulted when the
     * team id is above 0.
     */
    private int tm_lastTeammateNearTeam = 0;

    // The SoundTracker reflection lookup is resolved once and shared by all goal instances.
    private static volatile boolean saResolved = false;
    /**
     * Stays null when resolution fails, and because saResolved is still set, m_8037_ then returns
     * before any lookup for the rest of the run.
     */
    private static Method mFindNearest = null;
    /**
     * One flag covers both the resolve warning and the invoke warning, so at most one of them is
     * logged.
     */
    private static boolean saWarned = false;

    public LookAtSoundGoal(Mob mob) {
        this.mob = mob;
        // Passes an empty Flag set to m_7021_, so the goal declares no Flag values.
        this.m_7021_(EnumSet.noneOf(Flag.class));
    }

    @Override public boolean m_8036_() {
        // Returns false while the collection from m_19880_ holds "tm_reviving_lock". If reading it
        // throws, the check is skipped and the config flag decides.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        return safeBool(() -> TeamConfig.COMMON.lookAtSoundEnabled.get(), true);
    }

    @Override public boolean m_8045_() {
        // Uses the same rule as m_8036_, so the goal stops as soon as the lock string appears or
        // the flag turns off.
        try { if (mob.m_19880_().contains("tm_reviving_lock")) return false; } catch (Throwable ignored) {}
        return safeBool(() -> TeamConfig.COMMON.lookAtSoundEnabled.get(), true);
    }

    @Override public void m_8056_() {
        // Resetting here means the first scan comes one full interval after start: with interval
        // 20, scans happen on ticks 20, 40, and so on.
        tickCounter = 0;
    }

    @Override public void m_8037_() {
        // Keep eye contact with a live target, unless that target is a suppression dummy
        // or belongs to the zombie counterpart of our own team.
        LivingEntity target = mob.m_5448_();
        if (target != null && target.m_6084_()
                && safeBool(() -> TeamConfig.COMMON.rangedMaintainEyeContact.get(), true)) {
            boolean isSuppression = false;
            try {
                isSuppression = SuppressionDummyUtil.isSuppressionDummy(target);
                if (!isSuppression) {
                    int et = TeamManager.getTeamId(target.m_20148_());
                    int mt = TeamManager.getTeamId(mob.m_20148_());
                    // A team's zombie counterpart has id -(mt + 1); for example, with mt = 3 a
                    // target on team -4 counts as one. Mobs with no positive team never match.
                    boolean isZombieTeam = mt > 0 && et == -(mt + 1);
                    isSuppression = isZombieTeam;
                }
            } catch (Throwable ignored) {}
            // If the dummy or team lookup threw, isSuppression stays false and the mob keeps its
            // target. An early return here also leaves tickCounter unchanged.
            if (!isSuppression) return;
        }
        // Scan based on config interval
        int interval = Math.max(1, safeInt(() -> TeamConfig.COMMON.lookAtSoundScanInterval.get(), 20));
        tickCounter++;
        if (tickCounter % interval != 0) return;

        resolveSaIfNeeded();

        if (mFindNearest == null) return; // SA not installed or API changed — safe no-op

        // Guard the whole lookup so that errors never break the mob's goal tick
        try {
            if (mob == null || mob.m_213877_()) return;
            Level level = mob.m_9236_();
            if (level == null) return;

            BlockPos mobPos = mob.m_20183_();
            Vec3 eye = mob.m_146892_();
            if (mobPos == null || eye == null) return;

            Object rec;
            try {
                // A five-parameter method means the String overload was resolved, and null is
                // passed for that argument.
                if (mFindNearest.getParameterCount() == 5) {
                    rec = mFindNearest.invoke(null, mob, level, mobPos, eye, null);
                } else {
                    rec = mFindNearest.invoke(null, mob, level, mobPos, eye);
                }
            } catch (IllegalArgumentException badSig) {
                if (!saWarned) {
                    saWarned = true;
                    ApexCoreMod.LOGGER.warn("[LookAtSound] SoundTracker signature mismatch: {}", badSig.toString());
                }
                return;
            }

            if (rec == null) return;

            // Extract fields: BlockPos pos; double range;
            Field fPos = rec.getClass().getField("pos");
            Field fRange = rec.getClass().getField("range");
            Field fWeight = null;
            // Weight is optional; without it, or if it is not a Number, weight stays 0.0 and the
            // extended range never applies.
            try { fWeight = rec.getClass().getField("weight"); } catch (Throwable ignored) {}

            Object posObj = fPos.get(rec);
            Object rangeObj = fRange.get(rec);

            double weight = 0.0;
            try { if (fWeight != null) { weight = ((Number) fWeight.get(rec)).doubleValue(); } } catch (Throwable ignored) {}

            if (!(posObj instanceof BlockPos pos) || !(rangeObj instanceof Number nRange)) return;

            double range = nRange.doubleValue();
            if (pos == null) return;
            double distSq = mob.m_20183_().m_123331_(pos);
            // Example: with range 10, rangeSqr is 100, so only sounds within 10 blocks pass. A
            // sound with weight 0.9 or more is allowed up to 225, which is 15 blocks, since 2.25
            // is 1.5 squared.
            double rangeSqr = range * range;
            // Heavy sounds (weight >= 0.9) are heard up to 1.5x the normal range
            if (!(distSq <= rangeSqr) && !(weight >= 0.9 && distSq <= rangeSqr * 2.25)) {
                return;
            }

            Vec3 center = Vec3.m_82512_(pos);

            // TEAM-COMBAT: don't divert our attention when a teammate (besides self) is standing near the
            // sound position. The result is cached per tick, sound position and team.
            try {
                // Only mobs with a positive team id run the teammate check; others go straight to
                // looking.
                int myTeam = TeamManager.getTeamId(mob.m_20148_());
                if (myTeam > 0) {
                    long nowTick = 0L;
                    // If the level or its tick value is unavailable, nowTick stays 0, and the
                    // cache still keys on position and team.
                    try { if (mob.m_9236_() != null) nowTick = mob.m_9236_().m_46467_(); } catch (Throwable ignored2) {}
                    long packedPos = pos.m_121878_();
                    boolean teammateNear;
                    // The cached answer is reused only when the tick, the packed sound position
                    // and the team all match the last computation.
                    if (tm_lastTeammateNearCheckTick == nowTick
                            && tm_lastTeammateNearPos == packedPos
                            && tm_lastTeammateNearTeam == myTeam) {
                        teammateNear = tm_lastTeammateNear;
                    } else {
                        double r = 1.25;
                        // The box is 2.5 blocks wide on x and z and 2 blocks tall around center;
                        // for example, center x 10.5 gives a span of 9.25 to 11.75.
                        net.minecraft.world.phys.AABB box = new net.minecraft.world.phys.AABB(
                                center.f_82479_ - r, center.f_82480_ - 1.0, center.f_82481_ - r,
                                center.f_82479_ + r, center.f_82480_ + 1.0, center.f_82481_ + r);
                        // PERF: Use TickEntityQueryCache for the teammate proximity query when
                        // perfTickEntityCacheEnabled is on, instead of a direct level.m_6443_() scan.
                        boolean useTickCache = false;
                        try {
                            useTickCache = safeBool(() -> TeamConfig.COMMON.perfEnabled.get(), false)
                                    && safeBool(() -> TeamConfig.COMMON.perfTickEntityCacheEnabled.get(), false)
                                    && level instanceof ServerLevel;
                        } catch (Throwable ignored3) { useTickCache = false; }
                        if (useTickCache) {
                            ServerLevel sl = (ServerLevel) level;
                            // Each cached entity is tested again against box, liveness, self and
                            // team, so this branch applies the same rule as the direct m_6443_
                            // scan below.
                            List<LivingEntity> live = TickEntityQueryCache.getLiving(sl, center, r, 16, 512);
                            boolean found = false;
                            for (LivingEntity e : live) {
                                if (e == null) continue;
                                if (!e.m_6084_() || e == mob) continue;
                                if (!e.m_20191_().m_82381_(box)) continue;
                                int et = TeamManager.getTeamId(e.m_20148_());
                                if (et == myTeam) { found = true; break; }
                            }
                            teammateNear = found;
                        } else {
                            teammateNear = !level.m_6443_(LivingEntity.class, box, e ->
                                    e != mob && e.m_6084_()
                                            && TeamManager.getTeamId(e.m_20148_()) == myTeam
                            ).isEmpty();
                        }
                        // The result is stored after either branch, so a second scan in the same
                        // tick for the same sound and team reuses it.
                        tm_lastTeammateNearCheckTick = nowTick;
                        tm_lastTeammateNearPos = packedPos;
                        tm_lastTeammateNearTeam = myTeam;
                        tm_lastTeammateNear = teammateNear;
                    }
                    if (teammateNear) return; // teammate already at the sound, keep current look
                }
            } catch (Throwable ignored4) {}

            // The mob aims half a block above center's y.
            double y = center.f_82480_ + 0.5;

            // Both turn speeds fall back to 15.0 when the config is missing, null or throws.
            float yaw = (float) safeDouble(() -> TeamConfig.COMMON.lookAtSoundYawSpeed.get(), 15.0);
            float pitch = (float) safeDouble(() -> TeamConfig.COMMON.lookAtSoundPitchSpeed.get(), 15.0);

            try {
                // If the speed-taking call throws, the three-argument m_24946_ is tried with the
                // same point.
                mob.m_21563_().m_24950_(center.f_82479_, y, center.f_82481_, yaw, pitch);
            } catch (Throwable t) {
                mob.m_21563_().m_24946_(center.f_82479_, y, center.f_82481_);
            }
        } catch (Throwable ignored) {
            // Prevent internal errors from crashing mob tick goals
        }
    }

    /**
     * Reads one config value, returning def when the supplier throws or yields null. safeInt and
     * safeDouble apply the same rule to their types.
     */
    private static boolean safeBool(java.util.function.Supplier<Boolean> s, boolean def) {
        try {
            Boolean v = s.get();
            return v != null ? v : def;
        } catch (Throwable ignored) {
            return def;
        }
    }
    private static int safeInt(java.util.function.Supplier<Integer> s, int def) {
        try {
            Integer v = s.get();
            return v != null ? v : def;
        } catch (Throwable ignored) {
            return def;
        }
    }
    private static double safeDouble(java.util.function.Supplier<Double> s, double def) {
        try {
            Double v = s.get();
            return v != null ? v : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    private static void resolveSaIfNeeded() {
        // Double-checked locking: saResolved is volatile and written last, in finally, so a thread
        // that sees true also sees the mFindNearest assignment made before it.
        if (saResolved) return;
        synchronized (LookAtSoundGoal.class) {
            if (saResolved) return;
            try {
                Class<?> clz = Class.forName("com.example.soundattract.tracking.SoundTracker");
                try {
                    // The four-parameter overload is preferred. The five-parameter String variant
                    // is tried only when it is missing, and if both fail the error is logged once.
                    mFindNearest = clz.getMethod("findNearestSound", Mob.class, Level.class, BlockPos.class, Vec3.class);
                } catch (NoSuchMethodException fourArgMissing) {
                    mFindNearest = clz.getMethod("findNearestSound", Mob.class, Level.class, BlockPos.class, Vec3.class, String.class);
                }
            } catch (Throwable t) {
                if (!saWarned) { saWarned = true; ApexCoreMod.LOGGER.warn("[LookAtSound] Unable to resolve SoundTracker.findNearestSound: {}", t.toString()); }
            } finally { saResolved = true; }
        }
    }
}
