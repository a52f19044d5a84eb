/*
 * Picks a close-combat decision from fixed rules on the analysis, returning preset parameter sets
 * in priority order.
 */
package com.weldalin.apexcore.cortex.close;

public final class CloseCombatDecisionScorer {
	private CloseCombatDecisionScorer() {}

	public static CloseCombatDecision choose(CloseCombatAbstractState state, CloseCombatEncounterAnalysis analysis) {
		// Checked first, so a pressured corridor fight backpedals to cover even when the player
		// strafes left.
		if (analysis.corridorFight() && analysis.selfPressured()) {
			return new CloseCombatDecision(CloseCombatAction.BACKPEDAL_TO_COVER, true, false, false, true, 0.25, 8.0);
		}
		// A leftward strafe is answered by peeling right, with strafe width 1.5 and range 10.0.
		if (analysis.strafeBias() == CloseCombatEncounterAnalysis.StrafeBias.LEFT) {
			return new CloseCombatDecision(CloseCombatAction.PEEL_RIGHT_AND_FIRE, false, false, true, false, 1.5, 10.0);
		}
		return new CloseCombatDecision(CloseCombatAction.HOLD_TRACK, false, false, false, false, 1.0, 9.0);
	}
}
