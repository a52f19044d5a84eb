package com.weldalin.apexcore.downed;

/**
 * Pure revive-state decisions, independent of Minecraft entity state.
 */
public final class ReviveStatePolicy {

    private ReviveStatePolicy() {}

    /**
     * True only when the entity is both reviving and downed.
     */
    public static boolean shouldCancelReviveWhenEntityBecomesDowned(boolean entityIsReviving, boolean entityIsDowned) {
        return entityIsReviving && entityIsDowned;
    }
}
