/*
 * Immutable data model for a versioned tactical playbook, used by the importer, compiler,
 * repository and materializer. Compact constructors replace null lists and null sub-records with
 * empty or default values and copy lists into unmodifiable ones, so consumers can iterate without
 * null checks. Metadata, map and the enum-typed fields are not defaulted and may still be null.
 * Several numeric fields are clamped on construction.
 */
package com.weldalin.apexcore.playbook;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.List;

/**
 * Versioned tactical playbook scenario: map, building, actors, places, routes, advisory and evaluation.
 */
public record TacticalPlaybookScenario(String format, int schemaVersion, Metadata metadata, GridMap map,
		Building building, List<Actor> actors, List<Place> places, List<Route> routes,
		Advisory advisory, Evaluation evaluation) {
	/**
	 * Format string and schema-version pairs; within this record only schemaVersion is checked, by
	 * executable().
	 */
	public static final String FORMAT = "apexcore:tactical_playbook";
	public static final String LEGACY_FORMAT = "teammanagement:tactical_playbook";
	public static final int LEGACY_SCHEMA_VERSION = 1;
	public static final int SCHEMA_VERSION = 2;

	public TacticalPlaybookScenario {
		building = building == null ? Building.empty() : building;
		actors = List.copyOf(actors == null ? List.of() : actors);
		places = List.copyOf(places == null ? List.of() : places);
		routes = List.copyOf(routes == null ? List.of() : routes);
		advisory = advisory == null ? Advisory.empty() : advisory;
		evaluation = evaluation == null ? Evaluation.empty() : evaluation;
	}

	/** Only schema version 2 or later with at least one floor can be executed. */
	public boolean executable() {
		// e.g. schema version 1 with floors, or version 2 with an empty floor list, is not
		// executable.
		return schemaVersion >= SCHEMA_VERSION && !building.floors().isEmpty();
	}

	public record Metadata(String id, String name, String description, String createdAt, String updatedAt) {}
	/**
	 * cellSizeBlocks is the side length in blocks of one grid cell when the building is
	 * materialized.
	 */
	public record GridMap(int width, int height, int cellSizeBlocks, Origin origin) {}
	public record Origin(int x, int y, int z) {}

	public record Point(double x, double z, String floorId) {
		/**
		 * The two-argument constructor leaves floorId null.
		 */
		public Point(double x, double z) { this(x, z, null); }
	}
	public enum Side { TEAM, ENEMY }
	public enum Role { LEADER, RIFLE, GUNNER, MEDIC, SCOUT, SNIPER, UNKNOWN }
	public record Actor(String id, Side side, Role role, String label, String entityType, Point position) {
		/**
		 * The five-argument form fills entityType with the pillager entity id.
		 */
		public Actor(String id, Side side, Role role, String label, Point position) {
			this(id, side, role, label, "minecraft:pillager", position);
		}
	}

	public enum PlaceState { EMPTY, TEAM_OCCUPIED, ENEMY_OCCUPIED, UNKNOWN }
	public record Place(String id, TacticalPlaceType type, String label, List<Point> bounds, double suitability,
			double occupationConfidence, PlaceState state) { public Place { bounds = List.copyOf(bounds == null ? List.of() : bounds); } }

	public record Route(String id, Side side, List<String> actorIds, StrongpointOption option, String label,
			List<Point> waypoints, String targetPlaceId, double corridorWidth) {
		public Route {
			actorIds = List.copyOf(actorIds == null ? List.of() : actorIds);
			waypoints = List.copyOf(waypoints == null ? List.of() : waypoints);
			// Width is clamped to 0.5 to 8 blocks; e.g. 10 becomes 8 and 0.2 becomes 0.5. The
			// seven-argument constructor uses 2.0.
			corridorWidth = Math.max(0.5D, Math.min(8.0D, corridorWidth));
		}

		public Route(String id, Side side, List<String> actorIds, StrongpointOption option, String label,
				List<Point> waypoints, String targetPlaceId) {
			this(id, side, actorIds, option, label, waypoints, targetPlaceId, 2.0D);
		}
	}

	public record Advisory(boolean readOnly, StrongpointOption preferredOption,
			List<StrongpointOption> allowedOptions, String rationale, List<String> successCriteria) {
		public Advisory {
			allowedOptions = List.copyOf(allowedOptions == null ? List.of() : allowedOptions);
			successCriteria = List.copyOf(successCriteria == null ? List.of() : successCriteria);
			// rationale is never null after construction; null becomes an empty string.
			rationale = rationale == null ? "" : rationale;
		}
		/**
		 * The fallback advisory is read-only and allows only OBSERVE, which is also the preferred
		 * option.
		 */
		public static Advisory empty() { return new Advisory(true, StrongpointOption.OBSERVE, List.of(StrongpointOption.OBSERVE), "", List.of()); }
	}

	public record Building(BlockPalette palette, List<Floor> floors) {
		public Building {
			// A null palette falls back to defaults(), so the materializer always has block ids to
			// resolve.
			palette = palette == null ? BlockPalette.defaults() : palette;
			floors = List.copyOf(floors == null ? List.of() : floors);
		}
		public static Building empty() { return new Building(BlockPalette.defaults(), List.of()); }
	}

	public record BlockPalette(String floor, String wall, String ceiling, String door, String window,
			String cover, String connectorSupport) {
		/**
		 * connectorSupport is the block the materializer places behind ladders.
		 */
		public static BlockPalette defaults() {
			return new BlockPalette("minecraft:stone_bricks", "minecraft:stone_bricks",
					"minecraft:stone_bricks", "minecraft:oak_door", "minecraft:glass",
					"minecraft:oak_planks", "minecraft:stone_bricks");
		}
	}

	/**
	 * baseY is relative to the compile anchor, and roomHeight counts the air layers between the
	 * floor layer and the ceiling layer.
	 */
	public record Floor(String id, String label, int baseY, int roomHeight, boolean ceiling,
			List<BuildingCell> cells) {
		public Floor { cells = List.copyOf(cells == null ? List.of() : cells); }
	}

	public record BuildingCell(int x, int z, CellType type, Facing facing) {
		/**
		 * The three-argument form uses NORTH as the facing.
		 */
		public BuildingCell(int x, int z, CellType type) { this(x, z, type, Facing.NORTH); }
	}
	public enum CellType { FLOOR, WALL, DOOR, WINDOW, COVER, LADDER }
	public enum Facing { NORTH, EAST, SOUTH, WEST }

	public record Evaluation(int maxDurationTicks, List<Criterion> criteria) {
		/**
		 * maxDurationTicks is raised to at least 20, so 0 becomes 20; empty() uses 900.
		 */
		public Evaluation { maxDurationTicks = Math.max(20, maxDurationTicks); criteria = List.copyOf(criteria == null ? List.of() : criteria); }
		public static Evaluation empty() { return new Evaluation(900, List.of()); }
	}

	public record Criterion(String id, CriterionType type, String targetActorId, String targetPlaceId,
			double value, int durationTicks, CriterionOutcome outcome) {
		/**
		 * Negative durationTicks becomes 0.
		 */
		public Criterion { durationTicks = Math.max(0, durationTicks); }
	}
	public enum CriterionType { THREAT_DOWNED, THREAT_DEAD, THREAT_LEFT_PLACE, INCOMING_FIRE_QUIET,
		FRIENDLY_CASUALTIES_AT_MOST, ASSIGNED_ROUTES_COMPLETE, TIME_ELAPSED }
	public enum CriterionOutcome { SUCCESS, FAILURE, STOP, ADVANCE }
}
