/*
 * Shared constructor checks for the evidence records, throwing IllegalArgumentException on the
 * first group of checks that fails.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class EvidenceContracts {
	private EvidenceContracts() {}

	static void validate(UUID eventId, int teamId, long tick, String dimension, Vec3 origin,
			double uncertainty, ObservationProvenance provenance, double range) {
		// Unlike AcceptedObservation, this also rejects a blank dimension, not just a null one.
		if (eventId == null || teamId <= 0 || tick < 0 || dimension == null || dimension.isBlank()
				|| origin == null || provenance == null)
			throw new IllegalArgumentException("Evidence identity, team, tick, dimension, origin, and provenance are required");
		// Uncertainty and range may be zero, and NaN or infinite values fail isFinite.
		if (!Double.isFinite(uncertainty) || uncertainty < 0 || !Double.isFinite(range) || range < 0)
			throw new IllegalArgumentException("Evidence uncertainty and range must be finite and non-negative");
	}
}
