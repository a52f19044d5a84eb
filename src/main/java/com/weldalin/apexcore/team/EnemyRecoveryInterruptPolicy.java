/*
 * Pure static rules that turn observed enemy recovery into a memory window, a preferred enemy and
 * a team order. Callers build ResourceFacts and CandidateFacts and get an absolute tick from
 * expiry. chooseDirective acts only while live holds for that window. choose ranks competing
 * candidates, and chooseScenarioDirective maps fight measurements through a first-match rule list.
 * No state is kept between calls.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.orders.TeamOrders;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Policy for interrupting revealed enemy recovery. Threshold checks and
 * action selection are pure and deterministic.
 */
public final class EnemyRecoveryInterruptPolicy {
    public enum ResourceState { UNKNOWN, DEPLETED, STOCKED }

    public record ResourceFacts(ResourceState healing, ResourceState shielding,
                                int healingCount, int shieldingCount) {
        /**
         * Returns -1 when both states are UNKNOWN, otherwise the larger of the counts whose state
         * is known. For example, healing STOCKED with 3 and shielding UNKNOWN with 9 gives 3,
         * because an unknown count is ignored whatever its value.
         */
        public int observedResourceCount() {
            int value = -1;
            if (healing != ResourceState.UNKNOWN) value = healingCount;
            if (shielding != ResourceState.UNKNOWN) value = Math.max(value, shieldingCount);
            return value;
        }
        public boolean stocked() {
            return healing == ResourceState.STOCKED || shielding == ResourceState.STOCKED;
        }
    }

    public record CandidateFacts(UUID uuid, boolean revive, boolean healingItem, boolean shieldingItem,
                                 boolean healthRise, boolean lowHealth, boolean currentTarget,
                                 double distanceSquared, ResourceFacts resources) {
        /**
         * Uses a fixed precedence: revive, then healing item, shielding item, health rise and low
         * health. A candidate that is both reviving and healing reads as ALLY_REVIVE, and
         * currentTarget plays no part.
         */
        public TeamOrders.ThreatSignal signal() {
            if (revive) return TeamOrders.ThreatSignal.ALLY_REVIVE;
            if (healingItem) return TeamOrders.ThreatSignal.HEALING_ITEM;
            if (shieldingItem) return TeamOrders.ThreatSignal.SHIELDING_ITEM;
            if (healthRise) return TeamOrders.ThreatSignal.HEALTH_RECOVERY;
            if (lowHealth) return TeamOrders.ThreatSignal.LOW_HEALTH;
            return TeamOrders.ThreatSignal.NONE;
        }
    }

    public record FastTrackResult(TeamOrders.Order replacement, boolean handled) {}

    public record ScenarioFacts(double routeCost, int teamCount, int enemyCount, int coverExits,
                                int coverTopology, double ammoReadiness, double zoneUrgency,
                                double recoveryVisibility, double recentOutcome) {}

    private EnemyRecoveryInterruptPolicy() {}

    /**
     * Without a known graph the count is ignored; a known count of zero or below reads as
     * DEPLETED.
     */
    public static ResourceState resourceState(boolean graphKnown, int observedCount) {
        if (!graphKnown) return ResourceState.UNKNOWN;
        return observedCount > 0 ? ResourceState.STOCKED : ResourceState.DEPLETED;
    }

    /**
     * Takes each state beside its count and reorders them into the record's field order, which
     * lists both states before both counts.
     */
    public static ResourceFacts resources(ResourceState healing, int healingCount,
                                          ResourceState shielding, int shieldingCount) {
        return new ResourceFacts(healing, shielding, healingCount, shieldingCount);
    }

    /**
     * A revive signal always uses reviveTicks. An item signal uses stockedTicks only when
     * resources is non-null and stocked. Everything else uses baseTicks, and negative values
     * become 0. For example, HEALING_ITEM with base 40 and stocked 100 gives 100 when stocked and
     * 40 when resources is null.
     */
    public static int memoryTicks(TeamOrders.ThreatSignal signal, ResourceFacts resources,
                                  int baseTicks, int stockedTicks, int reviveTicks) {
        if (signal == TeamOrders.ThreatSignal.ALLY_REVIVE) return Math.max(0, reviveTicks);
        if ((signal == TeamOrders.ThreatSignal.HEALING_ITEM
                || signal == TeamOrders.ThreatSignal.SHIELDING_ITEM)
                && resources != null && resources.stocked()) return Math.max(0, stockedTicks);
        return Math.max(0, baseTicks);
    }

    public static long expiry(long observedTick, TeamOrders.ThreatSignal signal,
                              ResourceFacts resources, int baseTicks, int stockedTicks, int reviveTicks) {
        return observedTick + memoryTicks(signal, resources, baseTicks, stockedTicks, reviveTicks);
    }

    /**
     * The bound is inclusive, so a signal seen at tick 100 with a 40 tick window is still live at
     * 140 and gone at 141. Signals that are not fast-track are never live.
     */
    public static boolean live(TeamOrders.ThreatSignal signal, long now, long expiry) {
        return isFastTrack(signal) && now <= expiry;
    }

    public static boolean isFastTrack(TeamOrders.ThreatSignal signal) {
        return signal == TeamOrders.ThreatSignal.HEALING_ITEM
                || signal == TeamOrders.ThreatSignal.SHIELDING_ITEM
                || signal == TeamOrders.ThreatSignal.ALLY_REVIVE;
    }

    /**
     * Keeps the current winner unless a candidate sorts strictly ahead of it: higher priority
     * first, then smaller distanceSquared, then UUID string, with a null UUID compared as the
     * empty string. Ties therefore stay with the current winner or the earliest list entry. Null
     * entries are skipped, and a null list returns currentWinner, which may itself be null. A
     * reviving candidate at distanceSquared 100 beats a healing one at 4, because 5 outranks 4
     * before distance is compared.
     */
    public static CandidateFacts choose(CandidateFacts currentWinner, List<CandidateFacts> candidates) {
        CandidateFacts best = currentWinner;
        if (candidates == null) return best;
        Comparator<CandidateFacts> order = Comparator
                .comparingInt(EnemyRecoveryInterruptPolicy::priority).reversed()
                .thenComparingDouble(CandidateFacts::distanceSquared)
                .thenComparing(c -> c.uuid() == null ? "" : c.uuid().toString());
        for (CandidateFacts candidate : candidates) {
            if (candidate == null) continue;
            if (best == null || order.compare(candidate, best) < 0) best = candidate;
        }
        return best;
    }

    /**
     * Unlike signal, a candidate that is only the current target scores 1 rather than falling to
     * the bottom.
     */
    public static int priority(CandidateFacts candidate) {
        if (candidate == null) return 0;
        if (candidate.revive()) return 5;
        if (candidate.healingItem() || candidate.shieldingItem()) return 4;
        if (candidate.healthRise()) return 3;
        if (candidate.lowHealth()) return 2;
        return candidate.currentTarget() ? 1 : 0;
    }

    /**
     * Returns NONE unless the feature is enabled, the target is anchored and the signal is live.
     * It also never overrides an owning RETREAT or ONSLAUGHT order, or any order from a player
     * source. Past those gates it prefers ONSLAUGHT when the route is in range and onslaught is
     * enabled, then SUPPRESSION if that is enabled.
     */
    public static TeamOrders.Order chooseDirective(TeamOrders.ThreatSignal signal, long now,
                                                   long expiry, TeamOrders.Order owner,
                                                   TeamOrders.OrderSource source, boolean enabled,
                                                   boolean onslaughtEnabled, boolean suppressionEnabled,
                                                   boolean routeInRange, boolean targetAnchored) {
        if (!enabled || !targetAnchored || !live(signal, now, expiry)) return TeamOrders.Order.NONE;
        if (owner == TeamOrders.Order.RETREAT || owner == TeamOrders.Order.ONSLAUGHT
                || source == TeamOrders.OrderSource.PLAYER) return TeamOrders.Order.NONE;
        if (routeInRange && onslaughtEnabled) return TeamOrders.Order.ONSLAUGHT;
        return suppressionEnabled ? TeamOrders.Order.SUPPRESSION : TeamOrders.Order.NONE;
    }

    /**
     * The first matching rule wins, so a retreat condition beats every later rule; a zoneUrgency
     * of exactly 0.80 does not retreat.
     */
    public static TeamOrders.Order chooseScenarioDirective(ScenarioFacts facts, boolean enabled) {
        if (!enabled || facts == null) return TeamOrders.Order.NONE;
        // This is enemy count minus team count, so a positive value means the team is outnumbered.
        // Six enemies against four members gives 2.0, which with ammoReadiness 0.6 and no earlier
        // match yields SUPPRESSION.
        double advantage = facts.enemyCount() - facts.teamCount();
        if (facts.zoneUrgency() > 0.80 || facts.routeCost() > 48.0) return TeamOrders.Order.RETREAT;
        if (facts.ammoReadiness() < 0.25 && facts.coverExits() <= 1) return TeamOrders.Order.MARCH;
        if (facts.recoveryVisibility() > 0.70 && facts.coverTopology() >= 2) return TeamOrders.Order.SUPPRESSION;
        if (facts.recentOutcome() < -0.50 && facts.coverTopology() > 0) return TeamOrders.Order.AMBUSH;
        if (advantage >= 2.0 && facts.ammoReadiness() >= 0.55) return TeamOrders.Order.SUPPRESSION;
        if (advantage <= -1.0 && facts.ammoReadiness() >= 0.70 && facts.routeCost() < 24.0) return TeamOrders.Order.ONSLAUGHT;
        return facts.coverTopology() > 0 ? TeamOrders.Order.AMBUSH : TeamOrders.Order.MARCH;
    }
}
