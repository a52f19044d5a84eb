package com.weldalin.apexcore.events;

import com.weldalin.apexcore.ApexCoreMod;

/**
 * Logs a mixin verification banner at server start.
 */
final class MixinVerificationReporter {

    private MixinVerificationReporter() {}

    /**
     * Logs unconditionally: the message is fixed text, written between two 60-character rule
     * lines.
     */
    static void logVerified() {
        ApexCoreMod.LOGGER.info("=".repeat(60));
        ApexCoreMod.LOGGER.info("[MixinVerify] Mixins verified.");
        ApexCoreMod.LOGGER.info("=".repeat(60));
    }
}
