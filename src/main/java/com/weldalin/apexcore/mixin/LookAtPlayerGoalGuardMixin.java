/*
 * Injects at the head of LookAtPlayerGoal's canUse and canContinueToUse with the same checks, so
 * the goal can neither start nor keep running for a team mob that fails them. Each check reads
 * f_25512_ and gets its team id from m_20148_() through TeamManager. It then forces false when tgt
 * is non-null with m_6084_() true, or when the team's TeamOrders order is anything but RETREAT.
 */
package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps team mobs from idly looking at players while they have a live target
 * or are under any order other than retreat.
 */
@Mixin(LookAtPlayerGoal.class)
public class LookAtPlayerGoalGuardMixin {

  @Shadow @Final
  protected Mob f_25512_;

  @Inject(method = "canUse", at = @At("HEAD"), cancellable = true)
  private void tm_guardCanUse(CallbackInfoReturnable<Boolean> cir) {
    if (this.f_25512_ == null) return;

    int teamId = TeamManager.getTeamId(this.f_25512_.m_20148_());
    // Ids of zero or below leave the vanilla result untouched, so mobs without a positive team id
    // behave as usual.
    if (teamId <= 0) return;

    LivingEntity tgt = this.f_25512_.m_5448_();
    if (tgt != null && tgt.m_6084_()) {
      cir.setReturnValue(false);
      return;
    }

    // Only allow looking when retreating.
    TeamOrders.Order order = TeamOrders.getOrder(teamId);
    if (order != TeamOrders.Order.RETREAT) {
      cir.setReturnValue(false);
    }
  }

  /**
   * Mirrors tm_guardCanUse so an active look stops once tgt appears or the order leaves RETREAT.
   */
  @Inject(method = "canContinueToUse", at = @At("HEAD"), cancellable = true)
  private void tm_guardCanContinue(CallbackInfoReturnable<Boolean> cir) {
    if (this.f_25512_ == null) return;

    int teamId = TeamManager.getTeamId(this.f_25512_.m_20148_());
    if (teamId <= 0) return;

    LivingEntity tgt = this.f_25512_.m_5448_();
    if (tgt != null && tgt.m_6084_()) {
      cir.setReturnValue(false);
      return;
    }

    // Only allow looking when retreating.
    TeamOrders.Order order = TeamOrders.getOrder(teamId);
    if (order != TeamOrders.Order.RETREAT) {
      cir.setReturnValue(false);
    }
  }
}
