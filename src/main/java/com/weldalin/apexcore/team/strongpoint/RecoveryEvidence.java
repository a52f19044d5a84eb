/*
 * Evidence of a heal or revive seen at a position, checked by the shared rules and requiring an
 * action; its type is always RECOVERY, which the gate places only in defensible rooms.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record RecoveryEvidence(UUID eventId, int observingTeamId, long eventTick, String dimensionKey,
		Vec3 origin, double uncertaintyRadius, ObservationProvenance provenance, @Nullable UUID sourceUuid,
		double estimatedRange, Action action) implements ObservedEvidence {
	public enum Action { HEAL, REVIVE }
	public RecoveryEvidence {
		EvidenceContracts.validate(eventId, observingTeamId, eventTick, dimensionKey, origin,
				uncertaintyRadius, provenance, estimatedRange);
		if (action == null) throw new IllegalArgumentException("Recovery action is required");
	}

	@Override public ObservationType type() {
		return ObservationType.RECOVERY;
	}
}
