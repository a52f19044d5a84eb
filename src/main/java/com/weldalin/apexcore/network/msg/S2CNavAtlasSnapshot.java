/*
 * Carries a bounded snapshot of nav-atlas regions, each with its tactical places and their
 * entrance points, plus strongpoint encounters with the team's lease response where one applies.
 * The compact constructors turn nulls into empty values, clamp numeric ranges and cut lists at the
 * MAX constants. Decode instead throws IllegalArgumentException on any count outside its limit.
 * encode and decode walk the same fixed order at every level: dimension, tick, regions with their
 * places and entrances, then encounters. handle queues handleClient, which passes the decoded
 * snapshot to ClientTacticalAtlasView.update.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.ClientTacticalAtlasView;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointLeaseManager;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOptionPhase;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointPlanLease;
import com.weldalin.apexcore.nav.RegionalNavGraph;
import com.weldalin.apexcore.nav.tactical.TacticalBounds;
import com.weldalin.apexcore.nav.tactical.TacticalPlace;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterState;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterType;
import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

/** Compact view of nav-atlas regions, their places and strongpoint encounters. */
public record S2CNavAtlasSnapshot(String dimensionKey, long serverTick,
		List<RegionView> regions, List<EncounterView> encounters) {
	/** Strongpoint encounter at a place, with the team's current lease response if any. */
	public record EncounterView(UUID placeId, StrongpointEncounterType type, double centerX,
			double centerY, double centerZ, double confidence, double uncertaintyRadius,
			long lastEvidenceTick, StrongpointEncounterState state, String explanation,
			String responseOption, String responsePhase, int assignedMembers,
			double responseProgress, String responseExplanation) {
		/**
		 * Rejects a missing place id, type or state, then forces every other field into range, so
		 * server-built and decoded views keep the same invariants. Confidence and responseProgress
		 * go to 0..1, uncertaintyRadius to 0..24 and assignedMembers to 0..64, and null strings
		 * become empty. For example, a radius of 30.5 is stored as 24.0 and a member count of -2
		 * as 0.
		 */
		public EncounterView {
			if (placeId == null || type == null || state == null)
				throw new IllegalArgumentException("Encounter view identity, type, and state are required");
			confidence = Math.max(0.0, Math.min(1.0, confidence));
			uncertaintyRadius = Math.max(0.0, Math.min(24.0, uncertaintyRadius));
			explanation = explanation == null ? "" : explanation;
			responseOption = responseOption == null ? "" : responseOption;
			responsePhase = responsePhase == null ? "" : responsePhase;
			assignedMembers = Math.max(0, Math.min(64, assignedMembers));
			responseProgress = Math.max(0.0, Math.min(1.0, responseProgress));
			responseExplanation = responseExplanation == null ? "" : responseExplanation;
		}
		/**
		 * Builds a view with no team response: empty option and phase, zero members and progress,
		 * and a fixed response explanation.
		 */
		public EncounterView(UUID placeId, StrongpointEncounterType type, double centerX, double centerY,
				double centerZ, double confidence, double uncertaintyRadius, long lastEvidenceTick,
				StrongpointEncounterState state, String explanation) {
			this(placeId, type, centerX, centerY, centerZ, confidence, uncertaintyRadius,
					lastEvidenceTick, state, explanation, "", "", 0, 0.0D,
					"awaiting autonomous evaluation");
		}

		public static EncounterView from(StrongpointEncounterView view) {
			// Team id 0 skips the lease lookup in the two-argument overload.
			return from(view, 0);
		}

		public static EncounterView from(StrongpointEncounterView view, int teamId) {
			// The explanation is the contribution key with the highest value; an empty
			// contributions map yields "insufficient evidence".
			String explanation = view.contributions().entrySet().stream()
					.max(Map.Entry.comparingByValue())
					.map(Map.Entry::getKey)
					.orElse("insufficient evidence");
			// Only a positive team id queries the lease manager; otherwise lease stays null and
			// every response field takes its empty default.
			StrongpointPlanLease lease = teamId <= 0
					? null : StrongpointLeaseManager.current(teamId);
			// A lease counts only when it targets this encounter's place, so a team busy with
			// another place shows no response here.
			boolean responds = lease != null && view.placeId().equals(lease.encounterPlaceId());
			String option = responds ? lease.option().name() : "";
			String phase = responds ? lease.phase().name() : "";
			int assigned = responds ? lease.assignedMemberIds().size() : 0;
			double progress = responds ? phaseProgress(lease) : 0.0D;
			// Three cases in order: a matching lease reports its generation, else an ACTIVE
			// encounter says options are masked, else any other state reports confidence below the
			// response state.
			String response = responds
					? "autonomous lease generation " + lease.generation()
					: view.state() == StrongpointEncounterState.ACTIVE
					? "eligible options are capability-masked"
					: "confidence below autonomous response state";
			return new EncounterView(view.placeId(), view.type(), view.center().f_82479_,
					view.center().f_82480_, view.center().f_82481_, view.confidence(),
					view.uncertaintyRadius(), view.lastEvidenceTick(), view.state(),
					explanation, option, phase, assigned, progress, response);
		}

		/**
		 * Field order here must match decode exactly, and the string caps 64, 24, 24 and 96 are
		 * repeated there. Confidence, radius and progress are narrowed to float, so the client
		 * sees float precision.
		 */
		private void encode(FriendlyByteBuf b) {
			b.m_130077_(placeId); b.m_130068_(type); b.writeDouble(centerX); b.writeDouble(centerY);
			b.writeDouble(centerZ); b.writeFloat((float) confidence); b.writeFloat((float) uncertaintyRadius);
			b.writeLong(lastEvidenceTick); b.m_130068_(state); b.m_130072_(explanation, 64);
			b.m_130072_(responseOption, 24); b.m_130072_(responsePhase, 24);
			b.m_130130_(assignedMembers); b.writeFloat((float) responseProgress);
			b.m_130072_(responseExplanation, 96);
		}

		private static EncounterView decode(FriendlyByteBuf b) {
			// Java evaluates the constructor arguments left to right, which keeps the reads in
			// buffer order. The result passes through the compact constructor again, so decoded
			// values are clamped and null-checked like local ones.
			return new EncounterView(b.m_130259_(), b.m_130066_(StrongpointEncounterType.class),
					b.readDouble(), b.readDouble(), b.readDouble(), b.readFloat(), b.readFloat(),
					b.readLong(), b.m_130066_(StrongpointEncounterState.class),
					b.m_130136_(64), b.m_130136_(24), b.m_130136_(24),
					b.m_130242_(), b.readFloat(), b.m_130136_(96));
		}

		/**
		 * Maps the lease phase to its position in a fixed sequence for each option, scaled to
		 * 0..1. SUPPRESS at ESTABLISH is index 2 of 6 phases, giving 2 / 5 = 0.4; OBSERVE at WATCH
		 * gives 2 / 3.
		 */
		private static double phaseProgress(StrongpointPlanLease lease) {
			List<StrongpointOptionPhase> phases = switch (lease.option()) {
			case SUPPRESS -> List.of(StrongpointOptionPhase.ACQUIRE, StrongpointOptionPhase.MOVE,
					StrongpointOptionPhase.ESTABLISH, StrongpointOptionPhase.FIRE_BURSTS,
					StrongpointOptionPhase.ASSESS, StrongpointOptionPhase.COMPLETE);
			case OBSERVE -> List.of(StrongpointOptionPhase.ACQUIRE, StrongpointOptionPhase.MOVE,
					StrongpointOptionPhase.WATCH, StrongpointOptionPhase.COMPLETE);
			case DISENGAGE -> List.of(StrongpointOptionPhase.FORM, StrongpointOptionPhase.MOVE,
					StrongpointOptionPhase.HOLD, StrongpointOptionPhase.COMPLETE);
			// Other options get a one-phase list, which the size check below turns into 0.0.
			default -> List.of(lease.phase());
			};
			// A phase absent from the sequence has index -1, clamped to 0, so it reports no
			// progress rather than a negative value.
			int index = Math.max(0, phases.indexOf(lease.phase()));
			return phases.size() <= 1 ? 0.0D : (double) index / (phases.size() - 1);
		}
	}

	/**
	 * MAX_PLACES bounds the sum of places across all regions, and also each single region's count
	 * on decode; entrances are bounded per place.
	 */
	public static final int MAX_REGIONS = 32; public static final int MAX_PLACES = 512;
	public static final int MAX_ENTRANCES_PER_PLACE = 16; public static final int MAX_ENCOUNTERS = 64;

	/**
	 * Regions and encounters beyond their caps are silently dropped, keeping the first 32 and 64,
	 * but a place total over MAX_PLACES throws instead. The total is counted after regions are
	 * truncated.
	 */
	public S2CNavAtlasSnapshot {
		dimensionKey = dimensionKey == null ? "" : dimensionKey;
		regions = regions == null ? List.of() : regions.stream().limit(MAX_REGIONS).toList();
		encounters = encounters == null ? List.of() : encounters.stream().limit(MAX_ENCOUNTERS).toList();
		int count = regions.stream().mapToInt(r -> r.places().size()).sum();
		if (count > MAX_PLACES) throw new IllegalArgumentException("Nav atlas snapshot contains too many places");
	}
	/**
	 * Snapshot with no encounters.
	 */
	public S2CNavAtlasSnapshot(String dimensionKey, long serverTick, List<RegionView> regions) {
		this(dimensionKey, serverTick, regions, List.of());
	}

	/**
	 * Integer block coordinates of one place entrance, written as three plain ints.
	 */
	public record PointView(int x, int y, int z) {
		private void encode(FriendlyByteBuf b) { b.writeInt(x); b.writeInt(y); b.writeInt(z); }
		private static PointView decode(FriendlyByteBuf b) {
			return new PointView(b.readInt(), b.readInt(), b.readInt());
		}
	}

	public record RegionView(UUID regionId, String name, String contentHash, long worldRevision,
			boolean stale, List<PlaceView> places) {
		public RegionView {
			if (regionId == null) throw new IllegalArgumentException("Region id is required");
			name = name == null ? "" : name; contentHash = contentHash == null ? "" : contentHash;
			// List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
			// reach the view. Places are not capped here, only by the snapshot's total check and
			// on decode.
			places = places == null ? List.of() : List.copyOf(places);
		}
		private void encode(FriendlyByteBuf b) {
			b.m_130077_(regionId); b.m_130072_(name, 64); b.m_130072_(contentHash, 128);
			// The place count precedes the places so decode can bound and size its loop.
			b.writeLong(worldRevision); b.writeBoolean(stale); b.m_130130_(places.size());
			for (PlaceView place : places) place.encode(b);
		}
		private static RegionView decode(FriendlyByteBuf b) {
			UUID id = b.m_130259_(); String name = b.m_130136_(64); String hash = b.m_130136_(128);
			long revision = b.readLong(); boolean stale = b.readBoolean();
			// The count is checked against MAX_PLACES before it sizes the ArrayList, so a negative
			// or huge value throws instead of allocating.
			int count = boundedCount(b.m_130242_(), MAX_PLACES, "region places");
			ArrayList<PlaceView> places = new ArrayList<>(count);
			for (int i = 0; i < count; i++) places.add(PlaceView.decode(b));
			return new RegionView(id, name, hash, revision, stale, places);
		}
	}

	public record PlaceView(UUID id, TacticalPlaceType type, TacticalBounds bounds,
			double centerX, double centerY, double centerZ, double suitability,
			List<PointView> entrances) {
		/**
		 * Place view without entrances.
		 */
		public PlaceView(UUID id, TacticalPlaceType type, TacticalBounds bounds, double centerX,
				double centerY, double centerZ, double suitability) {
			this(id, type, bounds, centerX, centerY, centerZ, suitability, List.of());
		}

		public PlaceView {
			if (id == null || type == null || bounds == null) {
				throw new IllegalArgumentException("Place view fields are required");
			}
			// Suitability is clamped to 0..1, and only the first MAX_ENTRANCES_PER_PLACE entrances
			// are kept.
			suitability = Math.max(0.0D, Math.min(1.0D, suitability));
			entrances = entrances == null ? List.of()
					: entrances.stream().limit(MAX_ENTRANCES_PER_PLACE).toList();
		}
		public static PlaceView from(TacticalPlace place, RegionalNavGraph graph) {
			// Entrances are the graph nodes whose id is among the place's entrance ids, taken in
			// graph node order and cut at 16. Repeated ids in the place collapse in the set.
			Set<Integer> entranceIds = Set.copyOf(place.entranceNodeIds());
			List<PointView> entrances = graph.nodes().stream()
					.filter(node -> entranceIds.contains(node.id()))
					.limit(MAX_ENTRANCES_PER_PLACE)
					.map(node -> new PointView(node.x(), node.y(), node.z()))
					.toList();
			return new PlaceView(place.id(), place.type(), place.bounds(), place.centerX(),
					place.centerY(), place.centerZ(), place.suitability(), entrances);
		}
		public static PlaceView from(TacticalPlace place, List<BlockPos> entrancePositions) {
			// A null list gives no entrances; null positions are dropped before the limit, so up
			// to 16 non-null ones are kept.
			List<PointView> entrances = entrancePositions == null ? List.of()
					: entrancePositions.stream()
					.filter(Objects::nonNull)
					.limit(MAX_ENTRANCES_PER_PLACE)
					.map(p -> new PointView(p.m_123341_(), p.m_123342_(), p.m_123343_()))
					.toList();
			return new PlaceView(place.id(), place.type(), place.bounds(), place.centerX(),
					place.centerY(), place.centerZ(), place.suitability(), entrances);
		}
		private void encode(FriendlyByteBuf b) {
			// Bounds go out as min x, y, z then max x, y, z, the order decode passes to the
			// TacticalBounds constructor.
			b.m_130077_(id); b.m_130068_(type); b.writeInt(bounds.minX());
			b.writeInt(bounds.minY()); b.writeInt(bounds.minZ()); b.writeInt(bounds.maxX());
			b.writeInt(bounds.maxY()); b.writeInt(bounds.maxZ());
			b.writeDouble(centerX); b.writeDouble(centerY); b.writeDouble(centerZ);
			b.writeFloat((float) suitability); b.m_130130_(entrances.size());
			for (PointView entrance : entrances) entrance.encode(b);
		}
		private static PlaceView decode(FriendlyByteBuf b) {
			UUID id = b.m_130259_(); TacticalPlaceType type = b.m_130066_(TacticalPlaceType.class);
			TacticalBounds bounds = new TacticalBounds(b.readInt(), b.readInt(), b.readInt(),
					b.readInt(), b.readInt(), b.readInt());
			double x = b.readDouble(); double y = b.readDouble(); double z = b.readDouble();
			// Suitability travels as a float and is widened back here; the compact constructor
			// clamps it again.
			double suitability = b.readFloat();
			int entranceCount = boundedCount(b.m_130242_(), MAX_ENTRANCES_PER_PLACE,
					"place entrances");
			ArrayList<PointView> entrances = new ArrayList<>(entranceCount);
			for (int i = 0; i < entranceCount; i++) entrances.add(PointView.decode(b));
			return new PlaceView(id, type, bounds, x, y, z, suitability, entrances);
		}
	}

	public static void encode(S2CNavAtlasSnapshot m, FriendlyByteBuf b) {
		// Top-level layout: dimension key capped at 128, server tick, region count and regions,
		// then encounter count and encounters.
		b.m_130072_(m.dimensionKey, 128); b.writeLong(m.serverTick);
		b.m_130130_(m.regions.size());
		for (RegionView region : m.regions) region.encode(b);
		b.m_130130_(m.encounters.size());
		for (EncounterView encounter : m.encounters) encounter.encode(b);
	}
	public static S2CNavAtlasSnapshot decode(FriendlyByteBuf b) {
		String dimension = b.m_130136_(128); long tick = b.readLong();
		int regionCount = boundedCount(b.m_130242_(), MAX_REGIONS, "regions");
		ArrayList<RegionView> regions = new ArrayList<>(regionCount);
		// Running place total across regions, checked after each region, so an oversized packet is
		// rejected without reading the rest.
		int places = 0;
		for (int i = 0; i < regionCount; i++) {
			RegionView region = RegionView.decode(b);
			places += region.places().size();
			if (places > MAX_PLACES) throw new IllegalArgumentException("Nav atlas packet exceeds place limit");
			regions.add(region);
		}
		int encounterCount = boundedCount(b.m_130242_(), MAX_ENCOUNTERS, "encounters");
		ArrayList<EncounterView> encounters = new ArrayList<>(encounterCount);
		for (int i = 0; i < encounterCount; i++) encounters.add(EncounterView.decode(b));
		return new S2CNavAtlasSnapshot(dimension, tick, regions, encounters);
	}
	public static void handle(S2CNavAtlasSnapshot m, Supplier<NetworkEvent.Context> s) {
		// enqueueWork moves the update onto the client's main thread; the packet is marked handled
		// at once.
		NetworkEvent.Context c = s.get(); c.enqueueWork(() -> handleClient(m)); c.setPacketHandled(true);
	}
	@OnlyIn(Dist.CLIENT)
	private static void handleClient(S2CNavAtlasSnapshot m) {
		ClientTacticalAtlasView.update(m);
	}
	/**
	 * Counts from the wire must lie in 0..maximum inclusive: with maximum 32, a count of 32 passes
	 * and 33 or -1 throws.
	 */
	private static int boundedCount(int count, int maximum, String label) {
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException("Invalid nav atlas " + label + " count: " + count);
		}
		return count;
	}
}
