/*
 * Evidence that a team saw or suffered damage from a position, checked by the shared evidence
 * rules plus a damage amount that is positive and finite; its type is always DAMAGE.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record DamageEvidence(UUID eventId, int observingTeamId, long eventTick, String dimensionKey, Vec3 origin,
		double uncertaintyRadius, ObservationProvenance provenance, @Nullable UUID sourceUuid,
		double estimatedRange, double damage) implements ObservedEvidence {
	public DamageEvidence {
		EvidenceContracts.validate(eventId, observingTeamId, eventTick, dimensionKey, origin,
				uncertaintyRadius, provenance, estimatedRange);
		// The isFinite test also rejects NaN, which a plain <= 0 test would let through.
		if (!Double.isFinite(damage) || damage <= 0) throw new IllegalArgumentException("Damage must be positive");
	}

	@Override public ObservationType type() {
		return ObservationType.DAMAGE;
	}
}
