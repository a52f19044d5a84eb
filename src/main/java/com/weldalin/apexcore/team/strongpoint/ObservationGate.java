/*
 * Turns raw evidence into observations for each place. evaluate first checks that the provenance
 * is allowed for the evidence type, then drops a repeat of the same event, team and type within
 * five ticks. It then snaps imprecise evidence onto a coarse grid with a wider radius and scores
 * each compatible candidate place by how much of its footprint lies inside that radius. Places
 * covering at least a quarter split the evidence in proportion to their overlap. The dedup map is
 * the only shared state, and the public methods are synchronized.
 */
package com.weldalin.apexcore.team.strongpoint;

import com.weldalin.apexcore.nav.tactical.TacticalBounds;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public final class ObservationGate {
	public static final int GATE_VERSION = 1;
	/**
	 * This value is both the duplicate window and the eviction horizon, in ticks.
	 */
	private static final long DEDUP_RETENTION_TICKS = 5L;
	/**
	 * Only accepted evidence is recorded here, so a rejected event can be submitted again.
	 */
	private final Map<DedupKey, Long> acceptedEvents = new LinkedHashMap<>();

	public enum Rejection {
		NULL_EVIDENCE,
		INVALID_PROVENANCE,
		DUPLICATE_EVENT,
		NO_OVERLAPPING_PLACE,
		DWELL_REQUIRES_FRESH_VISUAL,
		RECOVERY_REQUIRES_VISUAL
	}

	public record GateResult(List<AcceptedObservation> accepted, Rejection rejection) {
		public GateResult {
			accepted = accepted == null ? List.of() : List.copyOf(accepted);
		}

		public static GateResult accepted(List<AcceptedObservation> accepted) {
			return new GateResult(accepted, null);
		}

		public static GateResult rejected(Rejection rejection) {
			return new GateResult(List.of(), rejection);
		}

		public boolean isAccepted() {
			return rejection == null && !accepted.isEmpty();
		}
	}

	public synchronized GateResult evaluate(ObservedEvidence evidence, List<TacticalPlace> candidates) {
		if (evidence == null) return GateResult.rejected(Rejection.NULL_EVIDENCE);
		Rejection provenanceRejection = validateProvenance(evidence);
		if (provenanceRejection != null) return GateResult.rejected(provenanceRejection);
		DedupKey key = new DedupKey(evidence.eventId(), evidence.observingTeamId(), evidence.type());
		// Evicting first keeps the map small: for an event at tick 100, entries stored at tick 94
		// or earlier are removed, and one at 95 stays.
		evictBefore(evidence.eventTick() - DEDUP_RETENTION_TICKS);
		Long prior = acceptedEvents.get(key);
		// abs also catches late arrivals: a repeat at tick 97 after an accepted one at 100 differs
		// by 3 and is rejected.
		if (prior != null && Math.abs(evidence.eventTick() - prior) <= DEDUP_RETENTION_TICKS)
			return GateResult.rejected(Rejection.DUPLICATE_EVENT);
		Normalized normalized = normalize(evidence);
		List<Overlap> overlaps = new ArrayList<>();
		if (candidates != null) for (TacticalPlace place : candidates) {
			if (place == null || !compatible(evidence.type(), place.type())) continue;
			double overlap = overlapFraction(normalized.origin, normalized.uncertainty, place.bounds());
			// A place needs at least a quarter of its footprint, that is 16 of 64 samples.
			if (overlap >= 0.25)
				overlaps.add(new Overlap(place, overlap));
		}
		if (overlaps.isEmpty()) return GateResult.rejected(Rejection.NO_OVERLAPPING_PLACE);
		// Sorting by the id string makes the output order independent of the candidate order.
		overlaps.sort(Comparator.comparing(overlap -> overlap.place.id().toString()));
		// Shares are normalised over the places that remain: fractions 0.5 and 0.25 become 2/3 and
		// 1/3.
		double total = overlaps.stream().mapToDouble(Overlap::fraction).sum();
		List<AcceptedObservation> accepted = overlaps.stream()
				.map(overlap -> new AcceptedObservation(evidence.eventId(), evidence.observingTeamId(),
						evidence.eventTick(), evidence.dimensionKey(), evidence.type(), evidence.provenance(),
						overlap.place.id(), normalized.origin, normalized.uncertainty,
						evidence.estimatedRange(), total <= 0 ? 0 : overlap.fraction / total,
						evidence.provenance().preservesExactIdentity() ? evidence.sourceUuid() : null,
						evidence instanceof DwellEvidence dwell ? dwell.dwellTicks() : 0))
				.toList();
		acceptedEvents.put(key, evidence.eventTick());
		return GateResult.accepted(accepted);
	}

	public synchronized void clear() {
		acceptedEvents.clear();
	}

	/**
	 * Null means accepted; DWELL also needs the last sighting to be no more than 40 ticks before
	 * the event.
	 */
	private static Rejection validateProvenance(ObservedEvidence evidence) {
		return switch (evidence.type()) {
			case SHOT -> evidence.provenance() == ObservationProvenance.DIRECT_VISUAL
					|| evidence.provenance() == ObservationProvenance.AUDIBLE_SHOT
					|| evidence.provenance() == ObservationProvenance.ALLIED_REPORT ? null
							: Rejection.INVALID_PROVENANCE;
			case DAMAGE -> evidence.provenance() == ObservationProvenance.DIRECT_VISUAL
					|| evidence.provenance() == ObservationProvenance.DAMAGE_WITNESS
					|| evidence.provenance() == ObservationProvenance.ALLIED_REPORT ? null
							: Rejection.INVALID_PROVENANCE;
			// A wrong provenance and a stale sighting give the same rejection: an event at tick
			// 100 with a last visual at tick 59 fails.
			case DWELL -> evidence.provenance() == ObservationProvenance.DIRECT_VISUAL
					&& evidence instanceof DwellEvidence dwell
					&& evidence.eventTick() - dwell.lastVisualTick() <= 40L
							? null : Rejection.DWELL_REQUIRES_FRESH_VISUAL;
			case RECOVERY -> evidence.provenance() == ObservationProvenance.DIRECT_VISUAL
					|| evidence.provenance() == ObservationProvenance.VISIBLE_ACTION
							? null : Rejection.RECOVERY_REQUIRES_VISUAL;
		};
	}

	/**
	 * Damage and sound give only a rough location, so their origin snaps to the centre of an
	 * 8-block cell and the radius rises to at least 6 or 8.
	 */
	private static Normalized normalize(ObservedEvidence evidence) {
		if (evidence.provenance() == ObservationProvenance.DAMAGE_WITNESS) {
			return new Normalized(quantize8(evidence.origin()), Math.max(6.0, evidence.uncertaintyRadius()));
		}
		if (evidence.provenance() == ObservationProvenance.AUDIBLE_SHOT) {
			return new Normalized(quantize8(evidence.origin()), Math.max(8.0, evidence.uncertaintyRadius()));
		}
		return new Normalized(evidence.origin(), evidence.uncertaintyRadius());
	}

	static CandidateEnvelope candidateEnvelope(ObservedEvidence evidence) {
		if (evidence == null) return new CandidateEnvelope(0, 0, 0, 0);
		Normalized normalized = normalize(evidence);
		double uncertainty = normalized.uncertainty;
		return new CandidateEnvelope(normalized.origin.f_82479_ - uncertainty,
				normalized.origin.f_82479_ + uncertainty,
				normalized.origin.f_82481_ - uncertainty,
				normalized.origin.f_82481_ + uncertainty);
	}

	record CandidateEnvelope(double minX, double maxX, double minZ, double maxZ) {}

	// Snaps X and Z to the centre of the enclosing 8-block cell.
	private static Vec3 quantize8(Vec3 origin) {
		// For example, 13.2 becomes 12.0 and -0.5 becomes -4.0; the height is unchanged.
		return new Vec3(Math.floor(origin.f_82479_ / 8.0) * 8.0 + 4.0, origin.f_82480_,
				Math.floor(origin.f_82481_ / 8.0) * 8.0 + 4.0);
	}

	/**
	 * RECOVERY evidence can only land on DEFENSIBLE_ROOM places, and every other type only on
	 * SNIPER_NEST.
	 */
	private static boolean compatible(ObservationType type, TacticalPlaceType placeType) {
		return type == ObservationType.RECOVERY
				? placeType == TacticalPlaceType.DEFENSIBLE_ROOM
				: placeType == TacticalPlaceType.SNIPER_NEST;
	}

	/**
	 * Estimates the share of the footprint inside the uncertainty circle from an 8 by 8 grid of
	 * samples; a zero radius uses a point-in-bounds test instead.
	 */
	static double overlapFraction(Vec3 origin, double uncertainty, TacticalBounds bounds) {
		if (uncertainty <= 0.0) return bounds.contains(origin.f_82479_, origin.f_82480_, origin.f_82481_)
				? 1.0 : 0.0;
		// Height is only a coarse reject: an origin 3 below minY with radius 2 scores 0, and
		// height plays no further part.
		if (origin.f_82480_ + uncertainty < bounds.minY()
				|| origin.f_82480_ - uncertainty > bounds.maxY() + 1.0) return 0.0;
		int hit = 0;
		// Sample points per axis across the place's footprint.
		int samples = 8;
		for (int z = 0; z < samples; z++) {
			// The +1.0 treats max bounds as inclusive blocks: minZ 0 and maxZ 7 span 8 blocks,
			// with samples at 0.5 through 7.5.
			double sampleZ = bounds.minZ() + (z + 0.5) * (bounds.maxZ() - bounds.minZ() + 1.0) / samples;
			for (int x = 0; x < samples; x++) {
				double sampleX = bounds.minX() + (x + 0.5) * (bounds.maxX() - bounds.minX() + 1.0) / samples;
				double dx = sampleX - origin.f_82479_;
				double dz = sampleZ - origin.f_82481_;
				if (dx * dx + dz * dz <= uncertainty * uncertainty) hit++;
			}
		}
		return hit / (double) (samples * samples);
	}

	private void evictBefore(long oldestTick) {
		Iterator<Map.Entry<DedupKey, Long>> iterator = acceptedEvents.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue() < oldestTick) iterator.remove();
		}
	}

	/**
	 * Duplicates are tracked per team, so the same event seen by two teams is accepted once for
	 * each.
	 */
	private record DedupKey(UUID eventId, int teamId, ObservationType type) {}

	private record Normalized(Vec3 origin, double uncertainty) {}

	private record Overlap(TacticalPlace place, double fraction) {}
}
