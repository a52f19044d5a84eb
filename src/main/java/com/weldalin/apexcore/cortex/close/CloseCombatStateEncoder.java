/*
 * Turns an encounter analysis into abstract-state labels, using enum names for pressure and bias
 * and two-way labels for four flags.
 */
package com.weldalin.apexcore.cortex.close;

public final class CloseCombatStateEncoder {
	private CloseCombatStateEncoder() {}

	public static CloseCombatAbstractState encode(CloseCombatEncounterAnalysis analysis) {
		return new CloseCombatAbstractState(
			analysis.playerPressure().name(),
			analysis.strafeBias().name(),
			analysis.corridorFight() ? "CORRIDOR" : "OPEN",
			analysis.coverRich() ? "COVER_RICH" : "COVER_POOR",
			analysis.playerHighGround() ? "PLAYER_HIGH" : "EVEN",
			analysis.selfPressured() ? "PRESSURED" : "STABLE"
		);
	}
}
