/*
 * Produces an allow-or-mask decision, with a reason string, for each strongpoint option. It uses
 * only a StrongpointActionContext plus two global switches. decision first applies shared gates in
 * a fixed order: null input, the option's enabledInV1 flag, the global switch and an explicit
 * player order. Any of these masks the option whatever the context says. After that, per-option
 * rules report the first failing condition as the reason. evaluate runs decision for every enum
 * value and returns an unmodifiable map.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import com.weldalin.apexcore.config.TeamConfig;

import java.util.EnumMap;
import java.util.Map;

public final class StrongpointActionMask {
    private StrongpointActionMask() {}
    public record MaskDecision(boolean allowed, String reason) {
        /**
         * A permit carries an empty reason, and masked replaces a null reason with "masked".
         */
        public static MaskDecision permit() { return new MaskDecision(true, ""); }
        public static MaskDecision masked(String reason) {
            return new MaskDecision(false, reason == null ? "masked" : reason);
        }
    }

    /** Deterministic scheduling/safety mask. SUPPRESS remains impossible without real capability. */
    public static Map<StrongpointOption, MaskDecision> evaluate(StrongpointActionContext context) {
        Map<StrongpointOption, MaskDecision> out = new EnumMap<>(StrongpointOption.class);
        for (StrongpointOption option : StrongpointOption.values()) out.put(option, decision(option, context));
        // Map.copyOf returns an unmodifiable map. It holds an entry for every option, because
        // decision never returns null.
        return Map.copyOf(out);
    }

    public static MaskDecision decision(StrongpointOption option, StrongpointActionContext c) {
        if (option == null || c == null) return MaskDecision.masked("invalid_context");
        if (!option.enabledInV1()) return MaskDecision.masked("capability_not_enabled");
        if (!optionLearningEnabled()) return MaskDecision.masked("strongpoint_options_disabled");
        if (c.explicitPlayerOrder()) return MaskDecision.masked("explicit_player_order");
        return switch (option) {
            // OBSERVE needs confidence of at least 0.40, lower than the 0.65 used by AMBUSH,
            // CONTAIN and SUPPRESS. A value of 0.39 masks with confidence_too_low even when
            // everything else holds.
            case OBSERVE -> c.encounterConfidence() < 0.40 ? MaskDecision.masked("confidence_too_low")
                    : !c.observationExecutorEnabled() ? MaskDecision.masked("observation_executor_disabled")
                    : c.healthyMobileMembers() <= 0 ? MaskDecision.masked("no_healthy_mobile_member")
                    : c.removingObserverLosesLastDefender() ? MaskDecision.masked("last_required_defender")
                    : !c.observationAnchorReachable() ? MaskDecision.masked("no_observation_anchor")
                    : MaskDecision.permit();
            // AMBUSH is permitted only on a SINGLE_CHOKE topology with confidence of 0.65 or more,
            // at least one covered assignment, an enabled executor and a remaining defender.
            case AMBUSH -> c.topology() != StrongpointTopology.SINGLE_CHOKE
                    ? MaskDecision.masked("topology_not_single_choke")
                    : c.encounterConfidence() < 0.65 || c.coveredAmbushAssignments() < 1
                    ? MaskDecision.masked("ambush_evidence_insufficient")
                    : c.ambushExecutorEnabled() && c.remainingDefender()
                    ? MaskDecision.permit() : MaskDecision.masked("ambush_defender_or_executor");
            // CONTAIN mirrors AMBUSH but needs MULTI_EXIT and at least two reachable egress
            // assignments. A single egress masks with contain_evidence_insufficient.
            case CONTAIN -> c.topology() != StrongpointTopology.MULTI_EXIT
                    ? MaskDecision.masked("topology_not_multi_exit")
                    : c.encounterConfidence() < 0.65 || c.reachableEgressAssignments() < 2
                    ? MaskDecision.masked("contain_evidence_insufficient")
                    : c.containExecutorEnabled() && c.remainingDefender()
                    ? MaskDecision.permit() : MaskDecision.masked("contain_defender_or_executor");
            case SUPPRESS -> c.encounterConfidence() < 0.65 ? MaskDecision.masked("confidence_below_response_threshold")
                    : c.rangedReadyMembers() <= 0 ? MaskDecision.masked("no_ranged_member")
                    : !c.ammunitionReady() ? MaskDecision.masked("no_ammunition")
                    : !c.safeSuppressionLane() ? MaskDecision.masked("no_safe_lane")
                    : MaskDecision.permit();
            // DISENGAGE ignores confidence and is permitted only during a safety emergency with a
            // reachable fallback.
            case DISENGAGE -> !c.safetyEmergency() ? MaskDecision.masked("fallback_not_required")
                    : c.fallbackReachable() ? MaskDecision.permit() : MaskDecision.masked("no_safe_fallback");
            // Reached only by options that have no case above.
            default -> MaskDecision.masked("capability_not_enabled");
        };
    }

    /**
     * The system property can only turn options off: the text false, in any letter case, disables
     * them before config is read. A config value that throws counts as enabled.
     */
    private static boolean optionLearningEnabled() { if ("false".equalsIgnoreCase(System.getProperty("teammanagement.strongpointOptions", "true"))) return false; try { return TeamConfig.COMMON.strongpointResponseEnabled.get(); } catch (Throwable ignored) { return true; } }
}
