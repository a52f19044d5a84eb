/*
 * Wraps PincerContactPolicy by computing the timeout flag from ticks and by replacing an
 * unavailable micro-reposition with concealed synchronization. The result records both the final
 * decision and whether the timeout fired.
 */
package com.weldalin.apexcore.team;

/**
 * Adapter for {@link PincerContactPolicy} that applies the contact timeout and
 * falls back to concealed synchronization when no micro-reposition is available.
 */
public final class PincerContactCoordinator {
    private PincerContactCoordinator() {}

    public record Decision(PincerContactPolicy.Decision policy, boolean timedOut) {
        public boolean holdFire() { return policy == PincerContactPolicy.Decision.SYNCHRONIZE_CONCEALED; }
        public boolean commitNow() { return policy == PincerContactPolicy.Decision.COMMIT_NOW; }
    }

    public static Decision decide(int visibleHostiles, boolean uncertainContact, boolean concealed,
                                  boolean spotted, boolean damaged,
                                  long now, long firstContact, long timeout,
                                  boolean microRepositionAvailable) {
        // A negative firstContact means no contact is recorded, so it never times out. The timeout
        // is floored at 1: contact at tick 100 with timeout 0 times out at 101, and with timeout
        // 60 it times out at 160.
        boolean timedOut = firstContact >= 0L && now - firstContact >= Math.max(1L, timeout);
        PincerContactPolicy.Decision policy = PincerContactPolicy.decide(
                visibleHostiles, uncertainContact, concealed, spotted,
                damaged, timedOut);
        if (policy == PincerContactPolicy.Decision.MICRO_REPOSITION && !microRepositionAvailable) {
            policy = PincerContactPolicy.Decision.SYNCHRONIZE_CONCEALED;
        }
        return new Decision(policy, timedOut);
    }
}
