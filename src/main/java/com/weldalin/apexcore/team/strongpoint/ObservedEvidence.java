/*
 * Common view of the four evidence records, so the gate can read identity, position, uncertainty
 * and provenance without caring which record it has; the interface is sealed to exactly these
 * four.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public sealed interface ObservedEvidence permits ShotEvidence, DamageEvidence, DwellEvidence, RecoveryEvidence {
	UUID eventId();
	int observingTeamId();
	long eventTick();
	String dimensionKey();
	Vec3 origin();
	double uncertaintyRadius();
	ObservationProvenance provenance();
	@Nullable UUID sourceUuid();
	double estimatedRange();
	ObservationType type();
}
