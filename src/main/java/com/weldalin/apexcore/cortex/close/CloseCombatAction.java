/*
 * Lists the six close-combat actions that a decision or the learned value table can name.
 */
package com.weldalin.apexcore.cortex.close;

public enum CloseCombatAction {
	HOLD_TRACK,
	PEEL_LEFT_AND_FIRE,
	PEEL_RIGHT_AND_FIRE,
	BACKPEDAL_TO_COVER,
	PUSH_OFF_ANGLE,
	BREAK_LOS_AND_RESET
}
