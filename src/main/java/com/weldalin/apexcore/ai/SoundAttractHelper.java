/*
 * Wraps SoundAttract's stealth, field-of-view and line-of-sight queries so that a failing call
 * still gives callers an answer. Each query runs through callWithSoundAttractQuantifiedContext,
 * which registers SoundAttract with Quantified for the call and registers apexcore again
 * afterwards, even when the call throws. A null result or any throwable falls through to a
 * fallback supplied by the caller, or for optimizedLineOfSight to a plain block clip. The config
 * getters clamp values and use fixed defaults when the config cannot be read.
 */
package com.weldalin.apexcore.ai;

import com.example.soundattract.config.SoundAttractConfig;
import com.example.soundattract.event.FovEvents;
import com.example.soundattract.event.StealthDetectionEvents;
import com.example.soundattract.los.OptimizedLOS;

import java.util.function.Supplier;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.admany.quantified.api.QuantifiedAPI;

/**
 * Helper class for integrating with SoundAttract mod features.
 * Provides safe wrappers for realistic stealth, FOV, and optimized line-of-sight checks.
 */
public class SoundAttractHelper {

    /**
     * Registered again after every wrapped call, so the Quantified context goes back to this mod.
     */
    private static final String TM_MOD_ID = "apexcore";

    private static final String SA_MOD_ID = "soundattract";

    private static void quantifiedRegister(String modId) {
        // Null or blank ids are ignored without calling registerV2.
        if (modId == null || modId.isBlank()) return;
        QuantifiedAPI.registerV2(modId);
    }

    // Runs the action with SoundAttract registered as the Quantified caller, then switches back.
    private static <T> T callWithSoundAttractQuantifiedContext(Supplier<T> action) {
        // A null action registers neither id; its null result sends callers to their fallback.
        if (action == null) return null;
        quantifiedRegister(SA_MOD_ID);
        try {
            return action.get();
        } finally {
            // The finally block restores the context even when the action throws.
            quantifiedRegister(TM_MOD_ID);
        }
    }

    public static boolean canMobDetectPlayer(Mob mob, Player player, Supplier<Boolean> fallback) {
        if (mob == null || player == null) return false;
        // For these players the method returns false without consulting SoundAttract or the
        // fallback.
        if (player.m_5833_() || player.m_7500_()) return false;
        try {
            final Boolean result = callWithSoundAttractQuantifiedContext(() -> StealthDetectionEvents.canMobDetectPlayer(mob, player));
            // A null Boolean from the wrapper counts as no answer, the same as a thrown error.
            if (result != null) return result;
        } catch (Throwable ignored) {}
        // Without a fallback the answer is false.
        return fallback != null && fallback.get();
    }

    public static boolean isTargetInFov(Mob looker, LivingEntity target, boolean checkObstructions, Supplier<Boolean> fallback) {
        if (looker == null || target == null) return false;
        try {
            final Boolean result = callWithSoundAttractQuantifiedContext(() -> FovEvents.isTargetInFov(looker, target, checkObstructions));
            if (result != null) return result;
        } catch (Throwable ignored) {}
        return fallback != null && fallback.get();
    }

    public static double getRealisticStealthDetectionRange(LivingEntity target, Mob looker, Level level, Supplier<Double> fallback) {
        // Unlike the boolean queries, missing arguments here still go to the fallback, or to 0.0
        // when there is none.
        if (target == null || looker == null || level == null) return fallback != null ? fallback.get() : 0.0;
        try {
            final Double result;
            // Only Player and Mob targets have overloads; any other living entity goes straight to
            // the fallback.
            if (target instanceof Player player) {
                result = callWithSoundAttractQuantifiedContext(() -> StealthDetectionEvents.getRealisticStealthDetectionRange(player, looker, level));
            } else if (target instanceof Mob mobTarget) {
                result = callWithSoundAttractQuantifiedContext(() -> StealthDetectionEvents.getRealisticStealthDetectionRange(mobTarget, looker, level));
            } else {
                result = null;
            }
            if (result != null) return result;
        } catch (Throwable ignored) {}
        return fallback != null ? fallback.get() : 0.0;
    }

    public static boolean hasSmartLineOfSight(Mob looker, Entity target, Supplier<Boolean> fallback) {
        if (looker == null || target == null) return false;
        try {
            final Boolean result = callWithSoundAttractQuantifiedContext(() -> FovEvents.hasSmartLineOfSight(looker, target));
            if (result != null) return result;
        } catch (Throwable ignored) {}
        return fallback != null && fallback.get();
    }

    /**
     * start, end and looker are not null-checked; they are passed both to SoundAttract and to the
     * clip below.
     */
    public static boolean optimizedLineOfSight(Level level, Vec3 start, Vec3 end, Mob looker) {
        if (level == null) return false;
        try {
            final Boolean result = callWithSoundAttractQuantifiedContext(() -> OptimizedLOS.hasLineOfSight(level, start, end, looker));
            if (result != null) return result;
        } catch (Throwable ignored) {}
        // The clip tests block colliders and ignores fluids; the line counts as clear only when
        // the hit type is MISS.
        return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, looker))
                .m_6662_() == HitResult.Type.MISS;
    }

    public static boolean isAvailable() {
        return true;
    }

    public static int getStealthCheckIntervalTicks() {
        try {
            // Values below 1, such as 0, become 1; if the config cannot be read, 40 is used.
            return Math.max(1, SoundAttractConfig.COMMON.stealthCheckInterval.get());
        } catch (Throwable ignored) {
            return 40;
        }
    }

    public static int getStealthGracePeriodTicks() {
        try {
            // Zero is allowed and negatives become 0; if the config cannot be read, 100 is used.
            return Math.max(0, SoundAttractConfig.COMMON.stealthGracePeriodTicks.get());
        } catch (Throwable ignored) {
            return 100;
        }
    }
}
