/*
 * Evidence that something stayed in place for some ticks, together with the tick it was last seen;
 * its type is always DWELL.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record DwellEvidence(UUID eventId, int observingTeamId, long eventTick, String dimensionKey, Vec3 origin,
		double uncertaintyRadius, ObservationProvenance provenance, @Nullable UUID sourceUuid,
		double estimatedRange, int dwellTicks, long lastVisualTick) implements ObservedEvidence {
	public DwellEvidence {
		EvidenceContracts.validate(eventId, observingTeamId, eventTick, dimensionKey, origin,
				uncertaintyRadius, provenance, estimatedRange);
		// The last sighting may not come after the event, and the gate further requires it to be
		// at most 40 ticks older.
		if (dwellTicks <= 0 || lastVisualTick < 0 || lastVisualTick > eventTick)
			throw new IllegalArgumentException("Dwell ticks and last visual tick are invalid");
	}

	@Override public ObservationType type() {
		return ObservationType.DWELL;
	}
}
