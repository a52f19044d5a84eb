/*
 * Holds six string labels describing a close-combat situation and joins them into one
 * pipe-separated key used to look up learned values.
 */
package com.weldalin.apexcore.cortex.close;

public record CloseCombatAbstractState(
	String playerPressure,
	String strafeBias,
	String terrainMode,
	String coverMode,
	String verticalMode,
	String selfPressure
) {
	public String stableKey() {
		return String.join("|", playerPressure, strafeBias, terrainMode, coverMode, verticalMode, selfPressure);
	}
}
