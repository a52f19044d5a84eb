/*
 * Kinds of evidence; the gate sends RECOVERY to rooms and every other kind to sniper nests.
 */
package com.weldalin.apexcore.team.strongpoint;

public enum ObservationType {
	SHOT,
	DAMAGE,
	DWELL,
	RECOVERY
}
