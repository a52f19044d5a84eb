/*
 * Makes each mob wait its own delay, in ticks, before acting on a new enemy, a changed team order
 * or a new hurt stamp. State sits in a concurrent map keyed by the mob's UUID, is created on first
 * use, and stays until clear or clearAll removes it. Every query re-reads the config and rolls the
 * delay again if the config has changed. Each canReactTo method starts a countdown when its
 * tracked value changes and returns false on that call, then returns true once the current tick
 * reaches the ready tick. A delay of zero or less lets every call through.
 */
package com.weldalin.apexcore.ai;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.orders.TeamOrders;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Centralised reaction-delay controller. Each mob waits its own reaction
 * window before reacting to a new enemy, directive or attacker.
 */
public final class ReactionController {

    private ReactionController() {}

    private static final class ReactionState {
        /**
         * -1 means no delay has been rolled yet; the cached fields record the config the current
         * roll was made under.
         */
        int reactionTicks = -1;
        UUID lastEnemyId;
        long enemyReadyTick;
        TeamOrders.Order lastOrder = TeamOrders.Order.NONE;
        long directiveReadyTick;
        /**
         * Integer.MIN_VALUE is the sentinel for no hurt stamp seen.
         */
        int lastHurtTimestamp = Integer.MIN_VALUE;
        long fleeReadyTick;
        boolean cachedEnabled;
        int cachedMin;
        int cachedMax;
    }

    private static final Map<UUID, ReactionState> STATES = new ConcurrentHashMap<>();

    private static ReactionState stateFor(Mob mob) {
        if (mob == null) {
            // A null mob gets a zero-delay state that is never stored in the map.
            ReactionState temp = new ReactionState();
            temp.reactionTicks = 0;
            temp.cachedEnabled = false;
            return temp;
        }
        UUID id = mob.m_20148_();
        ReactionState state = STATES.computeIfAbsent(id, unused -> new ReactionState());
        initialiseReactionTicks(mob, state);
        return state;
    }

    private static void initialiseReactionTicks(Mob mob, ReactionState state) {
        boolean enabled = TeamConfig.COMMON.enableReactionDelay.get();
        int minConfig = Math.max(0, TeamConfig.COMMON.reactionMinTicks.get());
        // The maximum is clamped to at least the minimum, so a min of 10 and a max of 5 give a
        // fixed delay of 10.
        int maxConfig = Math.max(minConfig, TeamConfig.COMMON.reactionMaxTicks.get());

        // Any config change discards the rolled delay, so the steps below roll again under the new
        // range.
        if (state.cachedEnabled != enabled || state.cachedMin != minConfig || state.cachedMax != maxConfig) {
            state.reactionTicks = -1;
            state.cachedEnabled = enabled;
            state.cachedMin = minConfig;
            state.cachedMax = maxConfig;
        }

        if (!enabled) {
            state.reactionTicks = 0;
            return;
        }

        // An existing roll is kept, so a mob's delay stays the same from call to call.
        if (state.reactionTicks >= 0) {
            return;
        }
        if (minConfig == maxConfig) {
            state.reactionTicks = minConfig;
        } else {
            // bound counts the values in the inclusive range min..max; for example, min 5 and max
            // 15 give 11.
            int bound = maxConfig - minConfig + 1;
            state.reactionTicks = minConfig + mob.m_217043_().m_188503_(bound);
        }
    }

    private static long currentTick(Mob mob) {
        // Falls back to tick 0 when m_9236_ returns null.
        return mob.m_9236_() != null ? mob.m_9236_().m_46467_() : 0L;
    }

    public static void clear(LivingEntity entity) {
        if (entity == null) return;
        STATES.remove(entity.m_20148_());
    }

    public static void clearAll() {
        STATES.clear();
    }

    public static void resetEnemy(Mob mob) {
        if (mob == null) return;
        ReactionState state = stateFor(mob);
        // With the tracked enemy forgotten, the next canReactToEnemy call with any enemy starts a
        // fresh countdown.
        state.lastEnemyId = null;
        state.enemyReadyTick = 0L;
    }

    public static boolean canReactToEnemy(Mob mob, LivingEntity enemy) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0 || enemy == null) {
            // A null enemy clears the tracked id, so the next non-null enemy counts as new.
            state.lastEnemyId = enemy == null ? null : enemy.m_20148_();
            state.enemyReadyTick = 0L;
            return true;
        }
        UUID id = enemy.m_20148_();
        long now = currentTick(mob);
        // For example, with a delay of 8 and a first sighting at tick 100, this call returns false
        // and the ready tick is 108; the same enemy passes from tick 108 on, and a different enemy
        // restarts the wait.
        if (!id.equals(state.lastEnemyId)) {
            state.lastEnemyId = id;
            state.enemyReadyTick = now + state.reactionTicks;
            return false;
        }
        return now >= state.enemyReadyTick;
    }

    public static boolean canReactToDirective(Mob mob, TeamOrders.Order order) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0 || order == null || order == TeamOrders.Order.NONE) {
            // NONE and null both count as no order and reset lastOrder to NONE, so going back to
            // an earlier order later starts a new countdown.
            state.lastOrder = order == null ? TeamOrders.Order.NONE : order;
            state.directiveReadyTick = 0L;
            return true;
        }
        long now = currentTick(mob);
        if (order != state.lastOrder) {
            state.lastOrder = order;
            state.directiveReadyTick = now + state.reactionTicks;
            return false;
        }
        return now >= state.directiveReadyTick;
    }

    public static boolean canReactToFlee(Mob mob) {
        if (mob == null) return true;
        ReactionState state = stateFor(mob);
        if (state.reactionTicks <= 0) {
            // The current stamp is recorded with a ready tick of 0, so if a delay applies later,
            // this same stamp passes at once.
            state.lastHurtTimestamp = mob.m_21213_();
            state.fleeReadyTick = 0L;
            return true;
        }
        LivingEntity attacker = mob.m_21188_();
        if (attacker == null) {
            // With no value from m_21188_, the stamp is cleared, so the next stamp after an
            // attacker appears counts as new.
            state.lastHurtTimestamp = Integer.MIN_VALUE;
            state.fleeReadyTick = 0L;
            return true;
        }
        long now = currentTick(mob);
        int hurtStamp = mob.m_21213_();
        // Each change in the value from m_21213_ restarts the wait, even during a countdown
        // already running.
        if (hurtStamp != state.lastHurtTimestamp) {
            state.lastHurtTimestamp = hurtStamp;
            state.fleeReadyTick = now + state.reactionTicks;
            return false;
        }
        return now >= state.fleeReadyTick;
    }
}
