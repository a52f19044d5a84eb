package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.LineOfFirePolicy;
import com.weldalin.apexcore.compat.SprintifyCompat;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CSyncSlideState;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.team.execution.GunShadowObservation;
import com.weldalin.apexcore.util.ITmEntityMixin;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.sensing.Sensing;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Marked pseudo so the mixin loads even when the targeted goal class is absent; with require = 0,
 * a handler whose target method is not found is skipped rather than failing.
 */
@Pseudo
@Mixin(targets = "com.scarasol.pillagers_gun.compat.tacz.TaczGunAttackGoal", remap = false)
public class TaczGunAttackGoalMixin {

    /**
     * These fields are added to each goal instance, so counters and slide state are kept per goal.
     */
    private int tm_gunNoLosTicks = 0;
    private int tm_sprintTicks = 0;
    private boolean tm_isSliding = false;

    /**
     * Keyed by mob class; an empty Optional caches a failed lookup so the search is not repeated
     * for that class.
     */
    private static final ConcurrentHashMap<Class<?>, Optional<Method>> TM_SET_CHARGING_CACHE =
            new ConcurrentHashMap<>();

    private void tm_applySprintifyBoost(Mob host, boolean active) {
        if (host == null) {
            return;
        }

        // With the integration disabled, any boost already applied is removed as well as the
        // counter reset.
        if (!TeamConfig.COMMON.enableSprintifyIntegration.get()) {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
            return;
        }

        // When Sprintify is not present only the counter is reset, with no call into it.
        if (!SprintifyCompat.isPresent()) {
            tm_sprintTicks = 0;
            return;
        }

        if (active) {
            tm_sprintTicks = Math.min(tm_sprintTicks + 1, Integer.MAX_VALUE);
            SprintifyCompat.applyBoost(host, tm_sprintTicks, TeamConfig.COMMON.sprintifyApplyStepHeight.get());
        } else {
            tm_sprintTicks = 0;
            SprintifyCompat.clearBoost(host);
        }
    }

    /**
     * A downed host, or one carrying the tm_reviving_lock entry, refuses the goal. Each check has
     * its own try, so a failure in the first still lets the second run.
     */
    @Inject(method = {"canUse", "m_8036_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        // Only reached when neither veto applied; the original canUse then still runs.
        forceGunAttackForSuppressionTarget();
    }
    
    @Inject(method = {"canContinueToUse", "m_8045_"}, at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        try {
            Mob host = getHostMob();
            if (host != null && DownedManager.isDowned(host)) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        try {
            Mob host = getHostMob();
            if (host != null && host.m_19880_().contains("tm_reviving_lock")) {
                cir.setReturnValue(false);
                return;
            }
        } catch (Throwable ignored) {}
        forceGunAttackForSuppressionTarget();
    }
    
    /**
     * Not cancellable: this serves only as a repeated hook to reapply the suppression setup, and
     * the original return value is kept.
     */
    @Inject(method = {"requiresUpdateEveryTick", "m_183429_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onRequiresUpdateEveryTick(CallbackInfoReturnable<Boolean> cir) {
        logOnce();
        forceGunAttackForSuppressionTarget();
    }
    
    @Inject(method = {"stop", "m_8041_"}, at = @At("HEAD"), require = 0, remap = false)
    private void onStop(CallbackInfo ci) {
        logOnce();
        // Leaving the goal always drops the bhop state and the Sprintify boost.
        tm_clearBhop(getHostMob());
        tm_applySprintifyBoost(getHostMob(), false);
        
        Mob host = getHostMob();
        // Slide state is undone only when this goal set it. Clients are told so their visual slide
        // ends too.
        if (host != null && tm_isSliding) {
            tm_isSliding = false;
            try { host.m_6858_(false); } catch (Throwable ignored) {}
            if (host instanceof ITmEntityMixin mixin) {
                mixin.tm_setVisualSliding(false);
                NetworkHandler.broadcastToAll(
                        new S2CSyncSlideState(host.m_19879_(), false)
                );
            }
            try { host.m_20282_(false); } catch (Throwable ignored) {}
            // A host left in the SWIMMING pose by the slide is put back to STANDING.
            if (host.m_20089_() == Pose.SWIMMING) {
                host.m_20124_(Pose.STANDING);
            }
        }
    }
    
    /**
     * Static, so one message is logged per class load across all goal instances.
     */
    private static boolean mixinLogged = false;

    private void logOnce() {
        if (!mixinLogged) {
            mixinLogged = true;
            if (TeamConfig.COMMON.debug.get()) ApexCoreMod.LOGGER.info("[TaczGunAttackMixin] MIXIN LOADED AND ACTIVE!");
        }
    }

    private boolean isSuppressionTarget(LivingEntity entity, Mob mob) {
        if (entity == null || mob == null) {
            return false;
        }
        
        if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
            return true;
        }
        
        int entityTeam = TeamManager.getTeamId(entity.m_20148_());
        int mobTeam = TeamManager.getTeamId(mob.m_20148_());
        
        // Suppression targets carry the negative encoding of their squad's id. For example, mob
        // team 3 matches an entity team of -4. Team ids of zero or below never match.
        if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) {
            return true;
        }
        
        return false;
    }
    
    private void forceGunAttackForSuppressionTarget() {
        Mob m = getHostMob();
        if (m == null) {
            return;
        }
        
        // Only squad participants with a suppression target are pushed into firing.
        if (!TeamParticipationPolicy.isSquadParticipant(m)) {
            return;
        }
        
        LivingEntity target = m.m_5448_();
        if (target == null || !isSuppressionTarget(target, m)) {
            return;
        }
        
        try {
            m.m_21561_(true);
            GunShadowObservation.cleanup(TeamManager.getTeamId(m.m_20148_()), m.m_20148_(), "tacz-aggressive-true");
            try {
                if (!m.m_6117_()) {
                    m.m_6672_(InteractionHand.MAIN_HAND);
                }
            } catch (Throwable ignored) {}

            try {
                var setCharging = TM_SET_CHARGING_CACHE.computeIfAbsent(m.getClass(), TaczGunAttackGoalMixin::tm_findSetChargingMethod);
                if (setCharging.isPresent()) setCharging.get().invoke(m, true);
            } catch (Throwable ignored) {}

            Integer oldSeeTime = null;
            Field fSee = tm_findCachedField("seeTime", "seeTimeTicks");
            if (fSee != null) {
                try { oldSeeTime = (Integer) fSee.get(this); } catch (Throwable ignored) {}
                // seeTime is forced to 20 on every call so the goal treats the target as already
                // seen.
                fSee.set(this, 20);
            }

            // Used when the radius field is missing or holds neither a Float nor a Double.
            double radiusSqr = 64.0;
            Field fRad = tm_findCachedField("attackRadiusSqr");
            try {
                if (fRad != null) {
                    Object v = fRad.get(this);
                    if (v instanceof Float) radiusSqr = (Float) v;
                    else if (v instanceof Double) radiusSqr = (Double) v;
                }
            } catch (Throwable ignored) {}

            double d2 = m.m_20280_(target);
            boolean far = d2 > radiusSqr;

            // Widen the goal's attack radius so an out-of-range suppression target is still engaged
            try {
                if (fRad != null && far) {
                    // The radius becomes just over the current squared distance. For example, d2 =
                    // 100 with radiusSqr = 64 sets it to 101, and the target counts as in range.
                    double need = d2 + 1.0;
                    if (radiusSqr < need) {
                        if (fRad.getType() == float.class || fRad.getType() == Float.class) fRad.set(this, (float) need);
                        else fRad.set(this, need);
                        radiusSqr = need;
                        far = false;
                    }
                }
            } catch (Throwable ignored) {}

            Field fDelay = tm_findCachedField("attackDelay", "attackTime");
            if (fDelay != null) {
                int old = 0;
                try { old = (Integer) fDelay.get(this); } catch (Throwable ignored) {}
                // The delay is set to 1 when far with no pending delay, or when in range with a
                // longer one.
                if (far && old == 0) {
                    fDelay.set(this, 1);
                } else if (!far && old > 1) {
                    fDelay.set(this, 1);
                }
            }

            // Logged at most once every 40 ticks per mob.
            if (TeamConfig.COMMON.debug.get() && m.f_19797_ % 40 == 0) {
                ApexCoreMod.LOGGER.info("[SuppressionFix] TACZ: {} targeting {} - seeTime: {} -> {}", m.m_7755_().getString(), target.m_7755_().getString(), oldSeeTime != null ? oldSeeTime : "?", 20);
            }
        } catch (Throwable t) {
            // Ignore reflection errors
        }
    }

    /**
     * The line-of-sight check inside tick is rerouted: the normal result wins, and breakable glass
     * between host and target is accepted as a fallback.
     */
    @Redirect(method = {"tick", "m_8037_"},
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/ai/sensing/Sensing;m_148306_(Lnet/minecraft/world/entity/Entity;)Z"),
            remap = false,
            require = 0)
    private boolean tm_treatBreakableGlassAsGunLineOfSight(Sensing sensing, Entity entity) {
        // An exception from the normal check falls through to the glass test instead of counting
        // as blocked.
        try {
            if (sensing.m_148306_(entity)) {
                return true;
            }
        } catch (Throwable ignored) {
        }

        try {
            Mob host = getHostMob();
            if (host == null || !(entity instanceof LivingEntity target)) {
                return false;
            }
            return LineOfFirePolicy.isBreakableGlassDirectFire(host, target);
        } catch (Throwable t) {
            return false;
        }
    }

    private void tm_primeBreakableGlassDirectFire(Mob host, LivingEntity target) {
        if (host == null || target == null) {
            return;
        }

        try {
            if (!LineOfFirePolicy.isBreakableGlassDirectFire(host, target)) {
                return;
            }

            Field fSee = tm_findCachedField("seeTime", "seeTimeTicks");
            if (fSee != null) {
                fSee.set(this, 20);
            }
            tm_gunNoLosTicks = 0;
            try {
                GunShadowObservation.look(TeamManager.getTeamId(host.m_20148_()), host.m_20148_(), "tacz-look-target");
                host.m_21563_().m_24960_(
                        target,
                        TeamConfig.COMMON.rangedLookYawSpeed.get().floatValue(),
                        TeamConfig.COMMON.rangedLookPitchSpeed.get().floatValue()
                );
            } catch (Throwable ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

}
