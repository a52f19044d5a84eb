/*
 * Summarises a window of observations as player pressure, strafe bias and eight yes/no flags read
 * by the encoder and scorer.
 */
package com.weldalin.apexcore.cortex.close;

public record CloseCombatEncounterAnalysis(
	PlayerPressure playerPressure,
	StrafeBias strafeBias,
	boolean jumpHeavy,
	boolean coverAbuse,
	boolean reloadVulnerable,
	boolean corridorFight,
	boolean coverRich,
	boolean hazardConstrained,
	boolean playerHighGround,
	boolean selfPressured
) {
	public enum PlayerPressure { HOLD, RUSH, RETREAT, KITE }
	public enum StrafeBias { NONE, LEFT, RIGHT }
}
