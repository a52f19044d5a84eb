/*
 * Immutable output of the observation gate, tying one piece of evidence to one tactical place,
 * with that place's share of the evidence held in contribution.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record AcceptedObservation(UUID eventId, int observingTeamId, long eventTick, String dimensionKey,
		ObservationType type, ObservationProvenance provenance, UUID placeId, Vec3 estimatedOrigin,
		double uncertaintyRadius, double estimatedRange, double contribution, @Nullable UUID visibleSourceUuid,
		int dwellTicks) {
	public AcceptedObservation {
		if (eventId == null || observingTeamId <= 0 || eventTick < 0 || dimensionKey == null || type == null
				|| provenance == null || placeId == null || estimatedOrigin == null)
			throw new IllegalArgumentException("Accepted observation fields are required");
		// Negative radius, range and dwell are clamped to zero and contribution is clamped to 0..1
		// instead of being rejected, unlike the evidence records.
		uncertaintyRadius = Math.max(0.0, uncertaintyRadius);
		estimatedRange = Math.max(0.0, estimatedRange);
		contribution = Math.max(0.0, Math.min(1.0, contribution));
		dwellTicks = Math.max(0, dwellTicks);
	}

	public boolean qualifyingLongRangeCombat() {
		// 24 blocks is the boundary, so a SHOT at exactly 24.0 qualifies.
		return (type == ObservationType.SHOT || type == ObservationType.DAMAGE)
				&& estimatedRange >= 24.0;
	}
}
