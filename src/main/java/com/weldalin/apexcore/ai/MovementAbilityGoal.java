/*
 * Turns the tactical cortex's current decision into one of four timed movement abilities and keeps
 * it running across ticks until its duration runs out, a collision occurs, or a policy or envelope
 * check stops it. The start check reads per-mob cooldown timestamps from a static map shared by
 * all instances, keyed by UUID. It records the chosen ability and its direction. Each tick runs
 * the matching execute method, counts the tick, and ends the ability at its per-type limit. Ending
 * paths go through clearTransientAbility, which restores the state the slide changed and resets
 * every per-ability field.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamParticipationPolicy;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Executes movement abilities decided by the Tactical Cortex.
 */
public class MovementAbilityGoal extends Goal {
    private final Mob mob;
    private AbilityType currentAbility = null;
    /**
     * Counts ticks of the active ability from 0. It is incremented after the execute method runs,
     * so each execute method sees 0 on its first tick.
     */
    private int abilityTicks = 0;
    
    /**
     * Entries are created on the first start check for a mob and stay until clearCooldowns removes
     * them. That is the only removal in this class. Timestamps are game time from the mob's level.
     */
    private static final Map<UUID, CooldownState> COOLDOWNS = new ConcurrentHashMap<>();
    
    private static class CooldownState {
        /**
         * Zero defaults mean the first use passes only once game time reaches the cooldown. For
         * example, at game time 30 with a cooldown of 40, 30 - 0 < 40 fails.
         */
        long lastSlideTime = 0;
        long lastBhopTime = 0;
        long lastClimbTime = 0;
        long lastVaultTime = 0;
    }
    
    public enum AbilityType {
        SLIDE, BHOP, CLIMB, VAULT
    }
    
    private Vec3 bhopDirection = null;
    private final int bhopChangeInterval = 8; // Change direction every 0.4s
    private Vec3 slideDirection = null;
    private Vec3 vaultDirection = null;
    /**
     * Saved once per slide by executeSlide and put back by clearTransientAbility.
     * slideStateApplied keeps a second slide tick from overwriting the saved values with the
     * slide's own state.
     */
    private Pose slidePreviousPose = null;
    private boolean slidePreviousSwimming;
    private boolean slidePreviousSprinting;
    private boolean slideStateApplied;
    private BlockPos targetHighGround = null;
    
    public MovementAbilityGoal(Mob mob) {
        this.mob = mob;
        this.m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
    }
    
    /**
     * While an ability is active this returns true at once, without checking cooldowns again.
     * Disabled participation or a disabled cortex clears any active ability before refusing.
     * Otherwise the decision is mapped to an ability. A cooldown stamp is written only when that
     * ability actually starts.
     */
    @Override
    public boolean m_8036_() {
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)) {
            clearTransientAbility();
            return false;
        }
        if (!TacticalCortex.isTacticalCortexEnabled()) {
            clearTransientAbility();
            return false;
        }
        if (currentAbility != null) return true;
        
        TacticalCortex.CortexAction decision = TacticalCortex.getCurrentDecision(mob);
        if (decision == null) return false;
        
        long now = mob.m_9236_().m_46467_();
        // Creates the cooldown entry even when no ability ends up starting.
        CooldownState cooldowns = COOLDOWNS.computeIfAbsent(mob.m_20148_(), k -> new CooldownState());
        
        switch (decision) {
            case SLIDE:
                // SLIDE and BHOP are refused when an envelope exists and the point one look vector
                // ahead is not allowed.
                if (StrongpointLeaseManager.hasActiveEnvelope(mob)
                        && !StrongpointLeaseManager.allowsMovement(
                        mob, mob.m_20182_().m_82549_(mob.m_20154_()))) {
                    return false;
                }
                if (canActivate(now, cooldowns.lastSlideTime, TeamConfig.COMMON.gunTacticalSlideInterval.get())) {
                    currentAbility = AbilityType.SLIDE;
                    abilityTicks = 0;
                    cooldowns.lastSlideTime = now;
                    if (mob.m_5448_() != null) {
                        // The normalized direction to the target keeps its vertical part.
                        // executeSlide zeroes y, so a target above or below gives a weaker
                        // horizontal push: (0.6, 0.8, 0) scaled becomes (0.48, 0, 0).
                        slideDirection = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                    } else {
                        slideDirection = mob.m_20154_();
                    }
                    return true;
                }
                break;
            case BHOP:
                if (StrongpointLeaseManager.hasActiveEnvelope(mob)
                        && !StrongpointLeaseManager.allowsMovement(
                        mob, mob.m_20182_().m_82549_(mob.m_20154_()))) {
                    return false;
                }
                if (canActivate(now, cooldowns.lastBhopTime, TeamConfig.COMMON.gunBhopCooldownTicks.get())) {
                    currentAbility = AbilityType.BHOP;
                    abilityTicks = 0;
                    cooldowns.lastBhopTime = now;
                    return true;
                }
                break;
            case CLIMB_HIGH:
                // With a cooldown of 0, this passes whenever game time has not gone backwards
                // since the last climb.
                if (canActivate(now, cooldowns.lastClimbTime, 0)) {
                    currentAbility = AbilityType.CLIMB;
                    abilityTicks = 0;
                    cooldowns.lastClimbTime = now;
                    return true;
                }
                break;
            case VAULT:
                if (!TacticalCortex.isVaultAbilityEnabled()) break;
                // hasVaultClearance runs before vaultDirection is set here, so it uses the target
                // or the look direction. recordVault is reported only when a vault really starts.
                if (canActivate(now, cooldowns.lastVaultTime, TeamConfig.COMMON.vaultCooldownTicks.get())
                        && hasVaultClearance()
                        && (ObstacleDetector.checkAhead(mob) != ObstacleDetector.ObstacleType.NONE
                            || StuckDetector.isStuck(mob))) {
                    currentAbility = AbilityType.VAULT;
                    abilityTicks = 0;
                    cooldowns.lastVaultTime = now;
                    if (mob.m_5448_() != null) {
                        vaultDirection = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
                    } else {
                        vaultDirection = mob.m_20154_();
                    }
                    TacticalCortex.recordVault(mob);
                    return true;
                }
                break;
        }
        
        return false;
    }
    
    /**
     * Ends and clears the ability in any of these cases: participation is disabled, the cortex is
     * disabled, vaulting is disabled mid-vault, the mob is downed, or the "tm_reviving_lock" tag
     * is present. Exceptions from the downed or tag checks are swallowed and treated as not
     * blocking.
     */
    @Override
    public boolean m_8045_() {
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)
                || !TacticalCortex.isTacticalCortexEnabled()
                || (currentAbility == AbilityType.VAULT && !TacticalCortex.isVaultAbilityEnabled())) {
            clearTransientAbility();
            return false;
        }
        try {
            if (DownedManager.isEnabled() && DownedManager.isDowned(mob)) {
                clearTransientAbility();
                return false;
            }
        } catch (Throwable ignored) {}
        try {
            var tags = mob.m_19880_();
            if (tags.contains("tm_reviving_lock")) {
                clearTransientAbility();
                return false;
            }
        } catch (Throwable ignored) {}
        return currentAbility != null;
    }
    
    /**
     * The envelope check uses projectedMovementTarget, not the look vector, so the check follows
     * where the ability is actually pushing the mob.
     */
    @Override
    public void m_8037_() {
        if (currentAbility == null) return;
        if (!TeamParticipationPolicy.canUseCombatMovement(mob)) {
            clearTransientAbility();
            return;
        }
        if ((currentAbility == AbilityType.SLIDE
                || currentAbility == AbilityType.BHOP
                || currentAbility == AbilityType.VAULT)
                && StrongpointLeaseManager.hasActiveEnvelope(mob)
                && !StrongpointLeaseManager.allowsMovement(mob, projectedMovementTarget())) {
            clearTransientAbility();
            return;
        }
        
        switch (currentAbility) {
            case SLIDE:
                executeSlide();
                break;
            case BHOP:
                executeBhop();
                break;
            case CLIMB:
                executeClimb();
                break;
            case VAULT:
                executeVault();
                break;
        }
        // An execute method may have cleared the ability. Switching on a null enum would throw, so
        // the tick stops here.
        if (currentAbility == null) return;
        
        abilityTicks++;
        
        // Check if ability should end
        int maxDuration = switch (currentAbility) {
            case SLIDE -> TeamConfig.COMMON.gunTacticalSlideDuration.get();
            case BHOP -> TeamConfig.COMMON.gunBhopWindowTicks.get();
            case CLIMB -> 60; // 3 second safety timeout
            case VAULT -> 4; // 0.2 second vault
        };
        
        if (abilityTicks >= maxDuration) {
            clearTransientAbility();
        }
    }
    
    /**
     * Stopping the goal always runs the same teardown, so a slide never leaves its pose or its
     * swimming and sprinting flags behind.
     */
    @Override
    public void m_8041_() {
        clearTransientAbility();
        super.m_8041_();
    }
    
    /**
     * Each tick adds (0.8·x, 0, 0.8·z) of the stored direction to the current motion rather than
     * replacing it. The push builds on whatever motion remains. The move is abandoned if the point
     * one step ahead leaves the envelope.
     */
    private void executeSlide() {
        if (slideDirection == null) return;
        
        // Apply horizontal velocity in slide direction
        Vec3 velocity = slideDirection.m_82542_(0.8, 0, 0.8);
        if (StrongpointLeaseManager.hasActiveEnvelope(mob)
                && !StrongpointLeaseManager.allowsMovement(mob, mob.m_20182_().m_82549_(velocity))) {
            clearTransientAbility();
            return;
        }
        mob.m_20256_(mob.m_20184_().m_82549_(velocity));
        
        // Set swimming pose and swimming/sprinting state, remembering the previous state once.
        try {
            if (!slideStateApplied) {
                slidePreviousPose = mob.m_20089_();
                slidePreviousSwimming = mob.m_6069_();
                slidePreviousSprinting = mob.m_20142_();
                slideStateApplied = true;
            }
            mob.m_20282_(true);
            mob.m_6858_(true);
            mob.m_20124_(Pose.SWIMMING);
        } catch (Throwable ignored) {}
        
        // Reset fall distance while sliding.
        mob.f_19789_ = 0.0F;
    }
    
    /**
     * A new lateral direction is chosen on ticks 0, 8, 16 and so on, but only when a target
     * exists. Without a target bhopDirection stays null, and the ability idles until its window
     * ends. (-z, 0, x) turns the horizontal direction a quarter turn, and the random flip picks
     * left or right. A target along (1, 0, 0) gives (0, 0, 1) or (0, 0, -1). Ticks that are
     * multiples of 10 also add 0.3 upward when m_20096_ holds, tick 0 included.
     */
    private void executeBhop() {
        // Change direction periodically (every 8 ticks = 0.4s)
        if (abilityTicks % bhopChangeInterval == 0 && mob.m_5448_() != null) {
            Vec3 toTarget = mob.m_5448_().m_20182_().m_82546_(mob.m_20182_()).m_82541_();
            // Perpendicular direction for lateral movement
            Vec3 perpendicular = new Vec3(-toTarget.f_82481_, 0, toTarget.f_82479_);
            if (mob.m_217043_().m_188499_()) perpendicular = perpendicular.m_82548_();
            bhopDirection = perpendicular;
        }
        
        if (bhopDirection != null) {
            // Apply small lateral velocity
            Vec3 velocity = bhopDirection.m_82542_(0.3, 0, 0.3);
            if (StrongpointLeaseManager.hasActiveEnvelope(mob)
                    && !StrongpointLeaseManager.allowsMovement(mob, mob.m_20182_().m_82549_(velocity))) {
                clearTransientAbility();
                return;
            }
            mob.m_20256_(mob.m_20184_().m_82549_(velocity));
            
            // Periodic hops
            if (abilityTicks % 10 == 0 && mob.m_20096_()) {
                mob.m_20256_(mob.m_20184_().m_82520_(0, 0.3, 0));
            }
        }
    }
    
    /**
     * The search runs only on tick 0, and the same destination is re-sent to navigation at speed
     * 1.2 every tick. If nothing is found, the climb ends on its first tick.
     */
    private void executeClimb() {
        // Find high ground first tick only
        if (abilityTicks == 0) {
            targetHighGround = findNearbyHighGround();
        }
        
        if (targetHighGround != null) {
            // Move towards high ground
            mob.m_21573_().m_26519_(
                targetHighGround.m_123341_() + 0.5,
                targetHighGround.m_123342_(),
                targetHighGround.m_123343_() + 0.5,
                1.2
            );
        } else {
            clearTransientAbility();
        }
    }
    
    /**
     * Tick 0 adds the full forward speed plus 0.42 upward. Ticks 1 and 2 add 0.8 of the speed.
     * Tick 3 only runs the end checks. With a speed of 0.5 along (1, 0, 0), this gives (0.5, 0.42,
     * 0), then (0.4, 0, 0) twice. The collision end is ignored on ticks 0 and 1 so the jump can
     * clear the edge it starts against.
     */
    private void executeVault() {
        if (vaultDirection == null) return;
        
        double speed = TeamConfig.COMMON.vaultForwardSpeed.get();
        
        // Execute vault sequence over 0.2 seconds (4 ticks)
        switch (abilityTicks) {
            case 0:
                // Initial upward force
                mob.m_21569_().m_24901_();
                Vec3 velocity = vaultDirection.m_82542_(speed, 0, speed);
                mob.m_20256_(mob.m_20184_().m_82520_(velocity.f_82479_, 0.42, velocity.f_82481_));
                break;
            case 1:
            case 2:
                // Forward momentum
                Vec3 airVelocity = vaultDirection.m_82542_(speed * 0.8, 0, speed * 0.8);
                mob.m_20256_(mob.m_20184_().m_82520_(airVelocity.f_82479_, 0, airVelocity.f_82481_));
                break;
        }
        
        // End vault on horizontal collision
        if (abilityTicks >= 2 && mob.f_19862_) {
            clearTransientAbility();
        }
        
        // Abort if falling
        if (mob.m_20186_() < mob.f_19791_ - 3.0) {
            clearTransientAbility();
        }
    }

    /**
     * For a vault this predicts this tick's planned step, using a factor of 1.0 on tick 0 and 0.8
     * afterwards. Every other ability uses the current motion times 4.
     */
    private Vec3 projectedMovementTarget() {
        if (currentAbility == AbilityType.VAULT && vaultDirection != null) {
            double speed = TeamConfig.COMMON.vaultForwardSpeed.get();
            double multiplier = abilityTicks == 0 ? 1.0 : 0.8;
            Vec3 step = vaultDirection.m_82542_(speed * multiplier, 0, speed * multiplier);
            return mob.m_20182_().m_82549_(step);
        }
        return mob.m_20182_().m_82549_(mob.m_20184_().m_82490_(4.0));
    }

    /**
     * Clearance is at least 1.0, so a config value of 0.5 still checks 1.0. A direction with no
     * horizontal part, such as a target straight overhead, fails. Boxes the width of the mob are
     * shifted 0, 0.75 and 1.5 blocks along the direction. Each spans from the f_82292_ edge up by
     * the clearance, and all three must pass m_45756_. Any exception counts as no clearance.
     */
    private boolean hasVaultClearance() {
        try {
            double clearance = Math.max(1.0, TeamConfig.COMMON.vaultMaxVerticalClearance.get());
            Vec3 direction = vaultDirection;
            if (direction == null) {
                var target = mob.m_5448_();
                direction = target != null
                        ? target.m_20182_().m_82546_(mob.m_20182_())
                        : mob.m_20154_();
            }
            double horizontalLength = Math.sqrt(direction.f_82479_ * direction.f_82479_ + direction.f_82481_ * direction.f_82481_);
            if (horizontalLength < 1.0e-6) return false;

            double dx = direction.f_82479_ / horizontalLength;
            double dz = direction.f_82481_ / horizontalLength;
            AABB bounds = mob.m_20191_();
            double[] samples = new double[] {0.0, 0.75, 1.5};

            // Check the space above the mob's head along the vault direction
            for (double distance : samples) {
                AABB column = new AABB(
                        bounds.f_82288_ + dx * distance,
                        bounds.f_82292_,
                        bounds.f_82290_ + dz * distance,
                        bounds.f_82291_ + dx * distance,
                        bounds.f_82292_ + clearance,
                        bounds.f_82293_ + dz * distance
                );
                if (!mob.m_9236_().m_45756_(mob, column)) return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A saved value is restored only if the mob still shows the slide's value: pose SWIMMING,
     * swimming true, sprinting true. Changes other code made during the slide are kept. Each
     * restore has its own try, so one failure does not skip the others. Cooldowns are left
     * untouched.
     */
    private void clearTransientAbility() {
        if (slideStateApplied) {
            try {
                if (mob.m_20089_() == Pose.SWIMMING) {
                    mob.m_20124_(slidePreviousPose != null
                            ? slidePreviousPose
                            : Pose.STANDING);
                }
            } catch (Throwable ignored) {}
            try {
                if (mob.m_6069_()) mob.m_20282_(slidePreviousSwimming);
            } catch (Throwable ignored) {}
            try {
                if (mob.m_20142_()) mob.m_6858_(slidePreviousSprinting);
            } catch (Throwable ignored) {}
            slidePreviousPose = null;
            slideStateApplied = false;
        }
        currentAbility = null;
        abilityTicks = 0;
        bhopDirection = null;
        slideDirection = null;
        vaultDirection = null;
        targetHighGround = null;
    }
    
    /**
     * Scans 17 by 17 columns spaced 2 blocks apart, each at heights 1 to 8 above the mob: 2312
     * positions. When a target exists, a ray from one block above the candidate to the target must
     * not hit a block. A failed ray cast also skips the candidate. Only a strictly higher position
     * replaces the current best, so ties keep the first found, with lower dx and then lower dz
     * first. Returns null when no position qualifies.
     */
    private BlockPos findNearbyHighGround() {
        BlockPos current = mob.m_20183_();
        BlockPos best = null;
        int bestHeight = current.m_123342_();
        
        // Search within 16 blocks horizontally and up to 8 blocks above for high ground
        for (int dx = -16; dx <= 16; dx += 2) {
            for (int dz = -16; dz <= 16; dz += 2) {
                for (int dy = 1; dy <= 8; dy++) {
                    BlockPos pos = current.m_7918_(dx, dy, dz);
                    
                    // Check if it's solid ground with air above
                    BlockState below = mob.m_9236_().m_8055_(pos.m_7495_());
                    if (below.m_60804_(mob.m_9236_(), pos.m_7495_()) && 
                        mob.m_9236_().m_8055_(pos).m_60795_()) {
                        
                        // Check line of sight to target if exists
                        if (mob.m_5448_() != null) {
                            Vec3 from = new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1, pos.m_123343_() + 0.5);
                            Vec3 to = mob.m_5448_().m_146892_();
                            
                            try {
                                HitResult hit = mob.m_9236_().m_45547_(new ClipContext(
                                    from, to,
                                    ClipContext.Block.COLLIDER,
                                    ClipContext.Fluid.NONE,
                                    mob
                                ));
                                if (hit.m_6662_() == HitResult.Type.BLOCK) {
                                    continue; // Blocked line of sight
                                }
                            } catch (Throwable ignored) {
                                continue;
                            }
                        }
                        
                        if (pos.m_123342_() > bestHeight) {
                            bestHeight = pos.m_123342_();
                            best = pos;
                        }
                    }
                }
            }
        }
        
        return best;
    }
    
    /**
     * Compares elapsed game ticks with the cooldown. With the last use at 100, now at 130 and a
     * cooldown of 40, 30 < 40 refuses.
     */
    private boolean canActivate(long now, long lastTime, int cooldown) {
        return (now - lastTime) >= cooldown;
    }
    
    /**
     * A null id is ignored.
     */
    public static void clearCooldowns(UUID mobId) {
        if (mobId != null) COOLDOWNS.remove(mobId);
    }
}
