/*
 * Hooks RangedAttackGoal's tick and canContinueToUse to enforce hold-fire and keep squad mobs
 * shooting at suppression targets. tick first asks FireDisciplineController.applyHoldFire and
 * cancels the vanilla tick when it returns true. Otherwise tick, like canContinueToUse, calls
 * forceRangedAttackForSuppressionTarget. That method finds the owning Mob by reflection and checks
 * the squad policy, the target and the team's SUPPRESSION order. It then writes 20 into the goal's
 * seeTime or seeTimeTicks field, and every reflective step swallows failures.
 */
package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.ai.FireDisciplineController;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;
import com.weldalin.apexcore.util.SuppressionDummyUtil;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(RangedAttackGoal.class)
public class RangedAttackGoalMixin {
  /**
   * Static and shared by every goal instance, so the banner is only attempted on the first hook
   * call of either kind; the flag is set even when debug is off.
   */
  private static boolean mixinLogged = false;

  @Inject(method = "canContinueToUse", at = @At("HEAD"), require = 0)
  private void onCanContinueToUse(CallbackInfoReturnable<Boolean> cir) {
    if (!mixinLogged) {
      mixinLogged = true;
      if (TeamConfig.COMMON.debug.get()) {
        ApexCoreMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
      }
    }
    forceRangedAttackForSuppressionTarget();
  }

  @Inject(method = "tick", at = @At("HEAD"), require = 0, cancellable = true)
  private void onTickStart(CallbackInfo ci) {
    if (!mixinLogged) {
      mixinLogged = true;
      if (TeamConfig.COMMON.debug.get()) {
        ApexCoreMod.LOGGER.info("[RangedAttackMixin] ★★★ MIXIN EXECUTING - ACTIVE! ★★★");
      }
    }
    Mob host = findHostMob();
    if (host != null && FireDisciplineController.applyHoldFire(host)) {
      ci.cancel();
      return;
    }
    forceRangedAttackForSuppressionTarget();
  }

  /**
   * Check if entity is a suppression target: a suppression dummy, or an entity
   * registered under the host team's suppression team id.
   */
  private boolean isSuppressionTarget(LivingEntity entity, Mob host) {
    if (entity == null || host == null) return false;

    if (SuppressionDummyUtil.isSuppressionDummy(entity)) {
      return true;
    }

    int entityTeam = TeamManager.getTeamId(entity.m_20148_());
    int mobTeam = TeamManager.getTeamId(host.m_20148_());
    // Suppression entities sit under the negative id -(teamId + 1); for example a host on team 3
    // treats an entity with id -4 as its suppression target.
    if (mobTeam > 0 && entityTeam == -(mobTeam + 1)) {
      return true;
    }

    return false;
  }

  private void forceRangedAttackForSuppressionTarget() {
    Mob host = findHostMob();
    if (host == null) return;

    if (!TeamParticipationPolicy.isSquadParticipant(host)) return;

    LivingEntity currentTarget = host.m_5448_();
    if (currentTarget == null) return;
    if (!isSuppressionTarget(currentTarget, host)) return;

    // If the order lookup throws, the catch skips the return and the seeTime write still happens.
    try {
      int teamId = TeamManager.getTeamId(host.m_20148_());
      TeamOrders.Order order = TeamOrders.getOrder(teamId);
      if (order != TeamOrders.Order.SUPPRESSION) return;
    } catch (Throwable ignored) {
    }

    // Set the goal's line-of-sight counter so it keeps firing at the suppression target.
    Integer oldSeeTime = null;
    try {
      Field fSee = null;
      // Walks from the runtime class up through its superclasses, trying seeTime then seeTimeTicks
      // on each, and stops at the first class declaring either.
      for (Class<?> c = getClass(); c != null && fSee == null; c = c.getSuperclass()) {
        try {
          fSee = c.getDeclaredField("seeTime");
        } catch (Throwable ignored) {
        }
        if (fSee == null) {
          try {
            fSee = c.getDeclaredField("seeTimeTicks");
          } catch (Throwable ignored) {
          }
        }
      }
      if (fSee != null) {
        fSee.setAccessible(true);
        try {
          oldSeeTime = (Integer) fSee.get(this);
        } catch (Throwable ignored) {
        }
        // Rewritten to 20 on each call that passes the checks above.
        fSee.set(this, 20);
      }
      if (TeamConfig.COMMON.debug.get() && host.f_19797_ % 40 == 0) {
        ApexCoreMod.LOGGER.info(
            "[SuppressionFix] RANGED: {} targeting {} - seeTime: {} -> {}",
            host.m_7755_().getString(),
            currentTarget.m_7755_().getString(),
            oldSeeTime != null ? oldSeeTime : "?",
            20);
      }
    } catch (Throwable ignored) {
    }
  }

  private Mob findHostMob() {
    try {
      // Returns the first non-null Mob-typed field, searching the runtime class before its
      // superclasses; null means none was found or reflection failed, and callers then do nothing.
      for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
        for (Field f : c.getDeclaredFields()) {
          if (Mob.class.isAssignableFrom(f.getType())) {
            f.setAccessible(true);
            Object val = f.get(this);
            if (val instanceof Mob m) return m;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }
}
