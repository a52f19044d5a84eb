/*
 * Game tests that drive the strategic climb manager and the movement ability goal directly, then
 * check their state after each step. Three tests reach the manager's private CLIMB_STATES map
 * through climbStates, insert ClimbState entries by hand, let the manager tick and read the map
 * back. That map outlives a single test, so each of these tests removes its own entries or expects
 * the manager to drop them. Two tests write private MovementAbilityGoal fields by reflection to
 * force an ability before calling the goal's methods. The cooldown test changes shared TeamConfig
 * values and restores them before each failure and in a finally block.
 */
package com.weldalin.apexcore.gametest;

import com.weldalin.apexcore.ai.ClimbState;
import com.weldalin.apexcore.ai.MovementAbilityGoal;
import com.weldalin.apexcore.ai.StrategicClimbManager;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("apexcore")
@PrefixGameTestTemplate(false)
public final class StrategicClimbManagerGameTest {
    /**
     * The climb entry is put straight into the map, so the check does not depend on requestClimb
     * admitting a downed mob.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 40)
    public static void downedMobCannotKeepStrategicClimbState(GameTestHelper helper) throws Exception {
        BlockPos anchor = helper.m_177449_(new BlockPos(2, 2, 2));
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        mob.m_7678_(anchor.m_123341_() + 0.5, anchor.m_123342_(), anchor.m_123343_() + 0.5, 0.0f, 0.0f);
        java.util.UUID id = mob.m_20148_();
        TeamManager.setTeamId(id, 1);
        // setDowned gets one value and that value plus 200 as its last two arguments, a window
        // that spans the single manager tick below.
        DownedManager.setDowned(mob, 4, mob.m_9236_().m_46467_(), mob.m_9236_().m_46467_() + 200L);

        Map<java.util.UUID, ClimbState> states = climbStates();
        states.put(id, new ClimbState(mob, anchor.m_7494_(), 3.0));
        // This runs before any tick, so isClimbing must reject the downed mob while its entry is
        // still in the map.
        if (StrategicClimbManager.isClimbing(mob)) {
            throw new AssertionError("downed mobs must not be treated as actively climbing");
        }

        // One tick must drop the entry and keep isClimbing false. The test never removes the entry
        // itself, so if the tick keeps it, it stays in the shared map.
        StrategicClimbManager.tick();
        if (states.containsKey(id)) {
            throw new AssertionError("downed climb state should be cleared during the climb tick");
        }
        if (StrategicClimbManager.isClimbing(mob)) {
            throw new AssertionError("downed mobs must stay out of the climb loop");
        }

        mob.m_146870_();
        helper.m_177412_();
    }

    /**
     * The goal is built but never added to a goal selector. currentAbility and slideDirection are
     * written by reflection to force a slide along positive x.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 40)
    public static void movementSlideRestoresStandingPoseWhenStopped(GameTestHelper helper) throws Exception {
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        TeamManager.setTeamId(mob.m_20148_(), 1);
        MovementAbilityGoal goal = new MovementAbilityGoal(mob);
        // Renaming currentAbility or slideDirection in MovementAbilityGoal shows up only as a
        // NoSuchFieldException when this test runs.
        Field abilityField = MovementAbilityGoal.class.getDeclaredField("currentAbility");
        abilityField.setAccessible(true);
        abilityField.set(goal, MovementAbilityGoal.AbilityType.SLIDE);
        Field directionField = MovementAbilityGoal.class.getDeclaredField("slideDirection");
        directionField.setAccessible(true);
        directionField.set(goal, new Vec3(1.0, 0.0, 0.0));

        // One goal.m_8037_ call must leave the SWIMMING pose. After goal.m_8041_ the mob must be
        // STANDING with both m_6069_() and m_20142_() false; the three are checked in one
        // assertion, so its message does not say which one failed.
        goal.m_8037_();
        if (mob.m_20089_() != Pose.SWIMMING) {
            throw new AssertionError("slide should apply the swimming pose while active");
        }
        goal.m_8041_();
        if (mob.m_20089_() != Pose.STANDING || mob.m_6069_() || mob.m_20142_()) {
            throw new AssertionError("stopping slide must restore the standing visual state");
        }
        mob.m_146870_();
        helper.m_177412_();
    }

    /**
     * The checks expect 1 after the first tick and 2 after the second. A new ClimbState must
     * therefore start at 0, and a second mob in the map must not add an extra step to either
     * entry.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 40)
    public static void climbStateAdvancesOncePerServerTick(GameTestHelper helper) throws Exception {
        Map<java.util.UUID, ClimbState> states = climbStates();
        Pillager first = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        BlockPos firstPos = helper.m_177449_(new BlockPos(2, 2, 2));
        first.m_7678_(firstPos.m_123341_() + 0.5, firstPos.m_123342_(), firstPos.m_123343_() + 0.5, 0.0f, 0.0f);
        Pillager second = helper.m_177168_(EntityType.f_20513_, 4, 2, 2);
        BlockPos secondPos = helper.m_177449_(new BlockPos(4, 2, 2));
        second.m_7678_(secondPos.m_123341_() + 0.5, secondPos.m_123342_(), secondPos.m_123343_() + 0.5, 0.0f, 0.0f);
        // f_19862_ is set on both mobs before ticking, and both entries must still be present
        // after two ticks or states.get returns null.
        first.f_19862_ = true;
        second.f_19862_ = true;
        states.put(first.m_20148_(), new ClimbState(first, helper.m_177449_(new BlockPos(2, 2, 3)), 3.0));
        states.put(second.m_20148_(), new ClimbState(second, helper.m_177449_(new BlockPos(4, 2, 3)), 3.0));

        // The finally block discards both mobs and removes both entries even when an assertion
        // fails.
        try {
            StrategicClimbManager.tick();
            if (states.get(first.m_20148_()).ticksElapsed != 1 || states.get(second.m_20148_()).ticksElapsed != 1) {
                throw new AssertionError("each climb state must advance once per server tick");
            }
            StrategicClimbManager.tick();
            if (states.get(first.m_20148_()).ticksElapsed != 2 || states.get(second.m_20148_()).ticksElapsed != 2) {
                throw new AssertionError("additional mobs must not accelerate climb state progression");
            }
            helper.m_177412_();
        } finally {
            first.m_146870_();
            second.m_146870_();
            states.remove(first.m_20148_());
            states.remove(second.m_20148_());
        }
    }

    /**
     * The run goes: first request admitted, an immediate second request refused, then a request
     * admitted 20 ticks later. The old config values are read first so they can be written back.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 60)
    public static void climbCooldownBlocksRepeatedRequests(GameTestHelper helper) {
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        TeamManager.setTeamId(mob.m_20148_(), 1);
        boolean oldEnabled = TeamConfig.COMMON.strategicClimbEnabled.get();
        int oldCooldown = TeamConfig.COMMON.strategicClimbCooldownTicks.get();
        TeamConfig.COMMON.strategicClimbEnabled.set(true);
        TeamConfig.COMMON.strategicClimbCooldownTicks.set(20);

        BlockPos wall = helper.m_177449_(new BlockPos(2, 2, 3));
        if (!StrategicClimbManager.requestClimb(mob, wall, 1.0)) {
            restoreClimbConfig(oldEnabled, oldCooldown);
            throw new AssertionError("first climb request should be admitted");
        }
        // After the manual abort no climb should be active, so the refusal of the next request is
        // expected to come from the 20-tick cooldown.
        StrategicClimbManager.abortClimb(mob, ClimbState.AbortReason.MANUAL);
        if (StrategicClimbManager.requestClimb(mob, wall, 1.0)) {
            restoreClimbConfig(oldEnabled, oldCooldown);
            throw new AssertionError("second climb request should respect cooldown");
        }

        // The callback waits exactly the configured 20 ticks, well inside the 60-tick limit. Its
        // finally block restores the config and discards the mob whether the check passes or
        // throws.
        helper.m_177127_(20L, () -> {
            try {
                if (!StrategicClimbManager.requestClimb(mob, wall, 1.0)) {
                    throw new AssertionError("climb request should be admitted after cooldown");
                }
                StrategicClimbManager.abortClimb(mob, ClimbState.AbortReason.MANUAL);
                helper.m_177412_();
            } finally {
                restoreClimbConfig(oldEnabled, oldCooldown);
                mob.m_146870_();
            }
        });
    }

    /**
     * Nothing here calls tick, so the entry advances only if the manager is ticked by the running
     * server. After 5 ticks the entry must still exist, and one tick later its ticksElapsed must
     * be exactly 1 higher, so the manager is neither skipped nor run twice in that server tick.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 40)
    public static void serverTickAdvancesClimbStateOnce(GameTestHelper helper) throws Exception {
        Map<java.util.UUID, ClimbState> states = climbStates();
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        mob.f_19862_ = true;
        java.util.UUID id = mob.m_20148_();
        states.put(id, new ClimbState(mob, helper.m_177449_(new BlockPos(2, 2, 3)), 3.0));

        helper.m_177127_(5L, () -> {
            ClimbState state = states.get(id);
            if (state == null) {
                throw new AssertionError("Forge server END tick should retain the active climb state");
            }
            int before = state.ticksElapsed;
            // before is captured in the outer callback, so the inner callback, scheduled one tick
            // later, measures the change across exactly that tick.
            helper.m_177127_(1L, () -> {
                try {
                    ClimbState next = states.get(id);
                    if (next == null || next.ticksElapsed - before != 1) {
                        throw new AssertionError("Forge server END tick should advance climb exactly once");
                    }
                    helper.m_177412_();
                } finally {
                    states.remove(id);
                    mob.m_146870_();
                }
            });
        });
    }

    /**
     * The private vaultDirection is set to (1, 0, 0). One goal.m_8037_ call must make both the x
     * and y parts of mob.m_20184_() strictly positive; a zero in either part fails.
     */
    @GameTest(templateNamespace = "apexcore", m_177046_ = "flank_parallel_cover", m_177042_ = 40)
    public static void vaultTickAppliesForwardAndUpwardImpulse(GameTestHelper helper) throws Exception {
        Pillager mob = helper.m_177168_(EntityType.f_20513_, 2, 2, 2);
        TeamManager.setTeamId(mob.m_20148_(), 1);

        MovementAbilityGoal goal = new MovementAbilityGoal(mob);
        Field abilityField = MovementAbilityGoal.class.getDeclaredField("currentAbility");
        abilityField.setAccessible(true);
        abilityField.set(goal, MovementAbilityGoal.AbilityType.VAULT);

        Field directionField = MovementAbilityGoal.class.getDeclaredField("vaultDirection");
        directionField.setAccessible(true);
        directionField.set(goal, new Vec3(1.0, 0.0, 0.0));

        goal.m_8037_();
        Vec3 velocity = mob.m_20184_();
        if (velocity.f_82479_ <= 0.0 || velocity.f_82480_ <= 0.0) {
            throw new AssertionError("vault should apply forward and upward impulse");
        }
        mob.m_146870_();
        helper.m_177412_();
    }

    /**
     * Writes both values back into the shared TeamConfig, so later tests see the settings from
     * before the cooldown test.
     */
    private static void restoreClimbConfig(boolean enabled, int cooldown) {
        TeamConfig.COMMON.strategicClimbEnabled.set(enabled);
        TeamConfig.COMMON.strategicClimbCooldownTicks.set(cooldown);
    }

    /**
     * field.get returns the manager's own static map, not a copy, so puts and removes here change
     * what tick and isClimbing see. Renaming CLIMB_STATES fails only at run time with
     * NoSuchFieldException.
     */
    @SuppressWarnings("unchecked")
    private static Map<java.util.UUID, ClimbState> climbStates() throws Exception {
        Field field = StrategicClimbManager.class.getDeclaredField("CLIMB_STATES");
        field.setAccessible(true);
        return (Map<java.util.UUID, ClimbState>) field.get(null);
    }
}
