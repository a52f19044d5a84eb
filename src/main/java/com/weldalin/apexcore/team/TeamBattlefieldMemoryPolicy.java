/*
 * Stateless rules for team battlefield memory: halving confidence per half-life, moving contact
 * states on lost sight or a cleared area, and scoring cover and third-party chances.
 * isActionableContact joins the state, expiry and decay rules into one test.
 */
package com.weldalin.apexcore.team;

public final class TeamBattlefieldMemoryPolicy {

    private TeamBattlefieldMemoryPolicy() {
    }

    public static double decayedConfidence(double confidence, long lastUpdatedTick, long nowTick, long halfLifeTicks) {
        if (confidence <= 0.0) {
            return 0.0;
        }
        // A now tick before the last update gives zero elapsed, so confidence never grows, and a
        // half-life of zero or less counts as one tick. Example: 0.8 after 200 ticks with
        // half-life 100 gives 0.8 * 0.25 = 0.2.
        long elapsed = Math.max(0L, nowTick - lastUpdatedTick);
        long halfLife = Math.max(1L, halfLifeTicks);
        double decay = Math.pow(0.5, elapsed / (double) halfLife);
        return clamp01(confidence * decay);
    }

    public static EnemyContact.State afterLineOfSightLost(EnemyContact.State current) {
        // Only a visible contact is downgraded; null becomes LOST_CONTACT and any other state is
        // kept.
        if (current == EnemyContact.State.CONFIRMED_VISIBLE) {
            return EnemyContact.State.SUSPECTED_PRESENT;
        }
        return current == null ? EnemyContact.State.LOST_CONTACT : current;
    }

    public static EnemyContact.State afterAreaCleared(EnemyContact.State current) {
        return EnemyContact.State.CLEARED;
    }

    public static double confidenceAfterClear(double previous) {
        return 0.0;
    }

    public static boolean acceptCoverScore(int score, int threshold) {
        // A negative threshold counts as zero, so in that case any score of zero or more passes.
        return score >= Math.max(0, threshold);
    }

    public static double thirdPartyScore(SquadIntel first, SquadIntel second, long nowTick) {
        if (first == null || second == null || first.observedTeamId() <= 0 || second.observedTeamId() <= 0) {
            return 0.0;
        }
        if (first.observedTeamId() == second.observedTeamId()) {
            return 0.0;
        }
        // Taking the later combat tick means either squad's fight inside the last 400 ticks
        // qualifies. Example: weak plus downed 2, alive 5, confidences 0.6 and 0.9 give (20 - 5) *
        // 0.6 = 9.0, and a negative result is floored at zero.
        long lastCombat = Math.max(first.lastCombatTick(), second.lastCombatTick());
        if (nowTick - lastCombat > 400L) {
            return 0.0;
        }
        int weak = first.weakEstimate() + first.downedEstimate() + second.weakEstimate() + second.downedEstimate();
        if (weak <= 0) {
            return 0.0;
        }
        int survivors = first.aliveEstimate() + second.aliveEstimate();
        double confidence = Math.min(first.confidence(), second.confidence());
        return Math.max(0.0, ((weak * 10.0) - survivors) * confidence);
    }

    public static boolean isActionableContact(EnemyContact contact, long nowTick, long halfLifeTicks, long expiryTicks) {
        if (contact == null) {
            return false;
        }
        if (contact.state() == EnemyContact.State.CLEARED
                || contact.state() == EnemyContact.State.CONFIRMED_DEAD
                || contact.state() == EnemyContact.State.CONFIRMED_LEFT) {
            return false;
        }
        // An expiry of zero or less counts as one tick. With confidence 0.8 and half-life 100 the
        // decayed value is exactly 0.05 at 400 ticks, which fails the strict test.
        if (nowTick - contact.lastUpdatedTick() > Math.max(1L, expiryTicks)) {
            return false;
        }
        return decayedConfidence(contact.confidence(), contact.lastUpdatedTick(), nowTick, halfLifeTicks) > 0.05;
    }

    static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }
}
