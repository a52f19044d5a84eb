/*
 * Describes how evidence was obtained; the gate uses preservesExactIdentity to decide whether an
 * accepted observation keeps the source id.
 */
package com.weldalin.apexcore.team.strongpoint;

public enum ObservationProvenance {
	DIRECT_VISUAL,
	DAMAGE_WITNESS,
	AUDIBLE_SHOT,
	VISIBLE_ACTION,
	ALLIED_REPORT;

	public boolean preservesExactIdentity() {
		return this == DIRECT_VISUAL || this == VISIBLE_ACTION;
	}

	public boolean qualifiesCombatWitness() {
		return this == DIRECT_VISUAL || this == DAMAGE_WITNESS;
	}
}
