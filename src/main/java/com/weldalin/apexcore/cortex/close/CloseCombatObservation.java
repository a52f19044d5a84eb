/*
 * Captures one tick's snapshot of distance, visibility, player behaviour, terrain flags, and the
 * mob's own health and recent damage.
 */
package com.weldalin.apexcore.cortex.close;

public record CloseCombatObservation(
	long tick,
	double targetDistance,
	boolean playerVisible,
	boolean playerJumped,
	boolean playerShot,
	boolean playerUsingCover,
	boolean corridor,
	boolean coverNearby,
	boolean playerHigher,
	boolean hazardNearby,
	double selfHealthFraction,
	double recentDamageTaken
) {}
