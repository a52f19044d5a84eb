/*
 * Immutable record of one shot a team observed, reported as ObservedEvidence of type SHOT. Its
 * compact constructor passes every component except the nullable sourceUuid to
 * EvidenceContracts.validate.
 */
package com.weldalin.apexcore.team.strongpoint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

public record ShotEvidence(UUID eventId, int observingTeamId, long eventTick, String dimensionKey, Vec3 origin, double uncertaintyRadius, ObservationProvenance provenance, @Nullable UUID sourceUuid, double estimatedRange) implements ObservedEvidence {
    public ShotEvidence {
        EvidenceContracts.validate(eventId, observingTeamId, eventTick, dimensionKey, origin, uncertaintyRadius, provenance, estimatedRange);
    }

    @Override
    public ObservationType type() {
        return ObservationType.SHOT;
    }
}
