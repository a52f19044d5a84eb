/*
 * Carries a chosen close-combat action plus cover, peek, backpedal, strafe-width and range
 * settings.
 */
package com.weldalin.apexcore.cortex.close;

public record CloseCombatDecision(
	CloseCombatAction action,
	boolean useCover,
	boolean peekLeft,
	boolean peekRight,
	boolean preferBackpedal,
	double maxStrafeWidth,
	double preferredRangeMax
) {}
