/*
 * Checks a multi-floor scenario and, if no error is found, turns actor starting positions and
 * route waypoints into world coordinates placed relative to an anchor. compile first indexes each
 * floor's cells by integer (x, z) position. It then runs the validators in a fixed order, and each
 * one reads that index and appends to one shared diagnostics list. Any ERROR returns a result with
 * a null playbook, while warnings ride along with a successful compile. Every collection handed
 * out is an immutable copy.
 */
package com.weldalin.apexcore.playbook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Whole-file validation and immutable compilation of the multi-floor scenario document. */
public final class TacticalPlaybookCompiler {
    /**
     * Only the static methods are used, so no instance is ever created.
     */
    private TacticalPlaybookCompiler() {}

    /**
     * Returns early without running validators when the scenario is null or not executable.
     * Otherwise it builds the playbook only when every validator finishes without adding an ERROR.
     */
    public static CompileResult compile(TacticalPlaybookScenario scenario, int anchorX, int anchorY, int anchorZ) {
        List<Diagnostic> diagnostics = new ArrayList<>();
        if (scenario == null) return new CompileResult(null, List.of(error("scenario_missing", "Scenario is required")));
        if (!scenario.executable()) return new CompileResult(null, List.of(error("schema_not_executable", "Schema v2 with at least one floor is required")));
        // Keyed by floor id, so a repeated id keeps the later floor. Within a floor, a later cell
        // at the same (x, z) likewise replaces an earlier one in the index.
        Map<String, TacticalPlaybookScenario.Floor> floors = new LinkedHashMap<>();
        Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells = new LinkedHashMap<>();
        for (TacticalPlaybookScenario.Floor floor : scenario.building().floors()) {
            floors.put(floor.id(), floor);
            Map<CellKey, TacticalPlaybookScenario.BuildingCell> byPosition = new LinkedHashMap<>();
            for (TacticalPlaybookScenario.BuildingCell cell : floor.cells()) byPosition.put(new CellKey(cell.x(), cell.z()), cell);
            // An empty floor is still indexed, so lookups for it find an empty map rather than
            // null.
            cells.put(floor.id(), Map.copyOf(byPosition));
            if (floor.cells().isEmpty()) diagnostics.add(error("floor_empty", "Floor " + floor.label() + " has no building cells"));
        }
        // Every validator runs even after earlier errors, so the caller gets all problems at once.
        // This order is also the order of the returned diagnostics.
        validateDoors(scenario, cells, diagnostics);
        validateLadders(scenario, floors, cells, diagnostics);
        validateActors(scenario, cells, diagnostics);
        validatePlaces(scenario, diagnostics);
        validateRoutes(scenario, floors, cells, diagnostics);
        validateCriteria(scenario, diagnostics);
        // Only ERROR severity blocks compilation; a list holding only warnings still produces a
        // playbook.
        if (diagnostics.stream().anyMatch(diagnostic -> diagnostic.severity() == Severity.ERROR)) {
            return new CompileResult(null, List.copyOf(diagnostics));
        }
        int scale = scenario.map().cellSizeBlocks();
        Map<String, WorldPoint> actors = new LinkedHashMap<>();
        for (TacticalPlaybookScenario.Actor actor : scenario.actors()) {
            // worldPoint assumes the point's floor exists. That holds here because validateActors
            // reports any position whose floor is unknown as not walkable.
            actors.put(actor.id(), worldPoint(actor.position(), floors, scale, anchorX, anchorY, anchorZ));
        }
        Map<String, List<WorldPoint>> routes = new LinkedHashMap<>();
        for (TacticalPlaybookScenario.Route route : scenario.routes()) {
            // Waypoint floors are likewise guaranteed by the route_not_walkable check in
            // validateRoutes.
            routes.put(route.id(), route.waypoints().stream().map(point -> worldPoint(point, floors, scale, anchorX, anchorY, anchorZ)).toList());
        }
        CompiledPlaybook compiled = new CompiledPlaybook(scenario, anchorX, anchorY, anchorZ, Map.copyOf(actors), immutableNested(routes));
        return new CompileResult(compiled, List.copyOf(diagnostics));
    }

    /**
     * A door facing EAST or WEST is checked along x, and any other facing along z. For example, a
     * NORTH door at (4,7) needs walkable cells at (4,6) and (4,8).
     */
    private static void validateDoors(TacticalPlaybookScenario scenario,
                                      Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells,
                                      List<Diagnostic> diagnostics) {
        for (TacticalPlaybookScenario.Floor floor : scenario.building().floors()) {
            Map<CellKey, TacticalPlaybookScenario.BuildingCell> floorCells = cells.get(floor.id());
            for (TacticalPlaybookScenario.BuildingCell door : floor.cells()) {
                if (door.type() != TacticalPlaybookScenario.CellType.DOOR) continue;
                int dx = door.facing() == TacticalPlaybookScenario.Facing.EAST
                    || door.facing() == TacticalPlaybookScenario.Facing.WEST ? 1 : 0;
                // Exactly one of dx and dz is 1, so only the two neighbours on one axis are
                // tested.
                int dz = dx == 0 ? 1 : 0;
                boolean first = walkable(floorCells.get(new CellKey(door.x() - dx, door.z() - dz)));
                boolean second = walkable(floorCells.get(new CellKey(door.x() + dx, door.z() + dz)));
                // Missing and non-walkable neighbours count the same, and each bad door gives one
                // error.
                if (!first || !second) {
                    diagnostics.add(error("door_not_connected", "Door on " + floor.label()
                        + " at " + door.x() + "," + door.z() + " must connect walkable cells on both sides"));
                }
            }
        }
    }

    /**
     * Floors are ordered by baseY. Each floor must start one block above the top of the one below
     * it; for example, baseY 64 with roomHeight 4 means the next floor starts at 69. Every ladder
     * then needs a ladder at the same (x, z) on a neighbouring floor in that order.
     */
    private static void validateLadders(TacticalPlaybookScenario scenario,
                                        Map<String, TacticalPlaybookScenario.Floor> floors,
                                        Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells,
                                        List<Diagnostic> diagnostics) {
        List<TacticalPlaybookScenario.Floor> ordered = floors.values().stream()
            .sorted(Comparator.comparingInt(TacticalPlaybookScenario.Floor::baseY))
            .toList();
        // Starts at 1 to compare consecutive pairs, so a single floor skips the stacking check.
        for (int i = 1; i < ordered.size(); i++) {
            TacticalPlaybookScenario.Floor below = ordered.get(i - 1);
            TacticalPlaybookScenario.Floor above = ordered.get(i);
            int expected = below.baseY() + below.roomHeight() + 1;
            if (above.baseY() != expected) {
                diagnostics.add(error("floor_stack_gap", above.label() + " must start at baseY "
                    + expected + " so doors, ceilings, and vertical connectors align"));
            }
        }
        for (int i = 0; i < ordered.size(); i++) {
            TacticalPlaybookScenario.Floor floor = ordered.get(i);
            for (TacticalPlaybookScenario.BuildingCell cell : floor.cells()) {
                if (cell.type() != TacticalPlaybookScenario.CellType.LADDER) continue;
                boolean connected = false;
                // The bottom floor can only pair upward and the top floor only downward; a ladder
                // matching on either side is enough.
                if (i > 0) connected |= isLadder(cells.get(ordered.get(i - 1).id()), cell.x(), cell.z());
                if (i + 1 < ordered.size()) connected |= isLadder(cells.get(ordered.get(i + 1).id()), cell.x(), cell.z());
                if (!connected) diagnostics.add(error("ladder_unpaired", "Ladder on " + floor.label()
                    + " at " + cell.x() + "," + cell.z() + " needs a matching ladder on an adjacent floor"));
            }
        }
    }

    private static void validateActors(TacticalPlaybookScenario scenario,
                                       Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells,
                                       List<Diagnostic> diagnostics) {
        for (TacticalPlaybookScenario.Actor actor : scenario.actors()) {
            TacticalPlaybookScenario.Point point = actor.position();
            // cellAt yields null both for an unknown floor and for a position outside the
            // building, so either case fails the walkable test.
            TacticalPlaybookScenario.BuildingCell cell = cellAt(cells, point);
            if (!walkable(cell)) diagnostics.add(error("actor_not_walkable",
                "Actor " + actor.label() + " must start on a floor, door, cover, or ladder cell"));
        }
    }

    private static void validatePlaces(TacticalPlaybookScenario scenario, List<Diagnostic> diagnostics) {
        for (TacticalPlaybookScenario.Place place : scenario.places()) {
            // Counts distinct floor ids among the bounds. Empty bounds count zero and pass, and a
            // null floor id counts as one distinct value.
            long floorCount = place.bounds().stream().map(TacticalPlaybookScenario.Point::floorId).distinct().count();
            if (floorCount > 1L) diagnostics.add(error("place_crosses_floors", "Tactical area "
                + place.label() + " must describe one floor; create one area per floor"));
        }
    }

    private static void validateRoutes(TacticalPlaybookScenario scenario,
                                       Map<String, TacticalPlaybookScenario.Floor> floors,
                                       Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells,
                                       List<Diagnostic> diagnostics) {
        // Maps each actor id to the first route that claimed it; putIfAbsent returns that earlier
        // route when another claims the actor.
        Map<String, String> actorRoutes = new HashMap<>();
        for (TacticalPlaybookScenario.Route route : scenario.routes()) {
            // An unassigned route is only a warning and does not block compilation.
            if (route.actorIds().isEmpty()) diagnostics.add(warning("route_unassigned",
                "Route " + route.label() + " has no assigned actors"));
            for (String actorId : route.actorIds()) {
                String prior = actorRoutes.putIfAbsent(actorId, route.id());
                if (prior != null) diagnostics.add(error("actor_multiple_routes", "Actor " + actorId
                    + " is assigned to simultaneous routes " + prior + " and " + route.id()));
            }
            for (int i = 0; i < route.waypoints().size(); i++) {
                TacticalPlaybookScenario.Point point = route.waypoints().get(i);
                TacticalPlaybookScenario.BuildingCell cell = cellAt(cells, point);
                if (!walkable(cell)) diagnostics.add(error("route_not_walkable", "Route "
                    + route.label() + " waypoint " + (i + 1) + " is not on a walkable building cell"));
                // The first waypoint has no predecessor, so only its own cell is checked.
                if (i == 0) continue;
                TacticalPlaybookScenario.Point previous = route.waypoints().get(i - 1);
                // Only steps that change floor are checked further; two consecutive waypoints on
                // the same floor are not compared here.
                if (!Objects.equals(previous.floorId(), point.floorId())) {
                    TacticalPlaybookScenario.BuildingCell from = cellAt(cells, previous);
                    // Both waypoints must fall in the same cell after flooring; for example, x 3.2
                    // and 3.9 both give 3, so dx is 0.
                    int dx = Math.abs((int) Math.floor(previous.x()) - (int) Math.floor(point.x()));
                    int dz = Math.abs((int) Math.floor(previous.z()) - (int) Math.floor(point.z()));
                    boolean adjacentFloors = adjacentFloors(floors, previous.floorId(), point.floorId());
                    // A floor change passes only from a ladder to a ladder in the same cell on
                    // floors next to each other in baseY order.
                    if (from == null || cell == null || from.type() != TacticalPlaybookScenario.CellType.LADDER
                        || cell.type() != TacticalPlaybookScenario.CellType.LADDER
                        || dx > 0 || dz > 0 || !adjacentFloors) diagnostics.add(error("route_vertical_transition",
                        "Route " + route.label() + " may change floors only through paired ladder cells"));
                }
            }
        }
    }

    private static void validateCriteria(TacticalPlaybookScenario scenario, List<Diagnostic> diagnostics) {
        Map<String, TacticalPlaybookScenario.Actor> actors = new HashMap<>();
        // Lookup by actor id; a repeated id keeps the last actor.
        scenario.actors().forEach(actor -> actors.put(actor.id(), actor));
        boolean terminal = false;
        for (TacticalPlaybookScenario.Criterion criterion : scenario.evaluation().criteria()) {
            // Becomes true once any criterion ends with SUCCESS, FAILURE or STOP.
            terminal |= criterion.outcome() == TacticalPlaybookScenario.CriterionOutcome.SUCCESS
                || criterion.outcome() == TacticalPlaybookScenario.CriterionOutcome.FAILURE
                || criterion.outcome() == TacticalPlaybookScenario.CriterionOutcome.STOP;
            if (criterion.targetActorId() != null) {
                TacticalPlaybookScenario.Actor target = actors.get(criterion.targetActorId());
                if (target == null) continue;
                // The THREAT_* criterion types must point at an actor whose side is ENEMY.
                if ((criterion.type() == TacticalPlaybookScenario.CriterionType.THREAT_DOWNED
                    || criterion.type() == TacticalPlaybookScenario.CriterionType.THREAT_DEAD
                    || criterion.type() == TacticalPlaybookScenario.CriterionType.THREAT_LEFT_PLACE)
                    && target.side() != TacticalPlaybookScenario.Side.ENEMY) {
                    diagnostics.add(error("criterion_target_not_enemy", "Criterion "
                        + criterion.id() + " must target an enemy actor"));
                }
            }
            if (criterion.type() == TacticalPlaybookScenario.CriterionType.THREAT_LEFT_PLACE
                && criterion.targetPlaceId() == null) diagnostics.add(error("criterion_place_missing",
                "Criterion " + criterion.id() + " needs a tactical place"));
        }
        // Missing terminal criteria is only a warning, per the message, because the time limit
        // still ends the episode.
        if (!terminal) diagnostics.add(warning("no_terminal_criterion",
            "No typed terminal criterion is present; the time limit will stop the episode"));
    }

    /**
     * Math.floor maps negative positions to the lower cell: x -0.5 becomes -1, whereas an int cast
     * alone would give 0.
     */
    private static TacticalPlaybookScenario.BuildingCell cellAt(
        Map<String, Map<CellKey, TacticalPlaybookScenario.BuildingCell>> cells,
        TacticalPlaybookScenario.Point point) {
        if (point == null || point.floorId() == null) return null;
        Map<CellKey, TacticalPlaybookScenario.BuildingCell> floor = cells.get(point.floorId());
        return floor == null ? null : floor.get(new CellKey((int) Math.floor(point.x()), (int) Math.floor(point.z())));
    }

    /**
     * A null cell is never walkable. The switch covers every CellType constant without a default,
     * so adding a constant makes this switch fail to compile until it is handled.
     */
    private static boolean walkable(TacticalPlaybookScenario.BuildingCell cell) {
        return cell != null && switch (cell.type()) {
            case FLOOR, DOOR, COVER, LADDER -> true;
            case WALL, WINDOW -> false;
        };
    }

    /**
     * Tolerates a null map, for example a floor id with no index entry, by reporting no ladder.
     */
    private static boolean isLadder(Map<CellKey, TacticalPlaybookScenario.BuildingCell> cells, int x, int z) {
        TacticalPlaybookScenario.BuildingCell cell = cells == null ? null : cells.get(new CellKey(x, z));
        return cell != null && cell.type() == TacticalPlaybookScenario.CellType.LADDER;
    }

    /**
     * Re-sorts floors by baseY on each call and compares positions in that order. Floors at baseY
     * 0, 5 and 10 sit at indices 0, 1 and 2, so the first and third are not adjacent. An unknown
     * id leaves its index at -1 and returns false.
     */
    private static boolean adjacentFloors(Map<String, TacticalPlaybookScenario.Floor> floors,
                                          String first, String second) {
        List<TacticalPlaybookScenario.Floor> ordered = floors.values().stream()
            .sorted(Comparator.comparingInt(TacticalPlaybookScenario.Floor::baseY))
            .toList();
        int a = -1;
        int b = -1;
        for (int i = 0; i < ordered.size(); i++) {
            if (ordered.get(i).id().equals(first)) a = i;
            if (ordered.get(i).id().equals(second)) b = i;
        }
        return a >= 0 && b >= 0 && Math.abs(a - b) == 1;
    }

    /**
     * Horizontal coordinates keep their fractions and are scaled to blocks, while height comes
     * only from the floor, one block above its baseY. For example, anchor (100,64,200), scale 2
     * and point (3.5, 4) on baseY 0 give (107, 65, 208).
     */
    private static WorldPoint worldPoint(TacticalPlaybookScenario.Point point,
                                         Map<String, TacticalPlaybookScenario.Floor> floors,
                                         int scale, int anchorX, int anchorY, int anchorZ) {
        TacticalPlaybookScenario.Floor floor = floors.get(point.floorId());
        return new WorldPoint(anchorX + point.x() * scale, anchorY + floor.baseY() + 1.0,
            anchorZ + point.z() * scale, point.floorId());
    }

    /**
     * Copies each waypoint list before copying the map, so neither level can be changed by the
     * caller.
     */
    private static Map<String, List<WorldPoint>> immutableNested(Map<String, List<WorldPoint>> source) {
        Map<String, List<WorldPoint>> out = new LinkedHashMap<>();
        source.forEach((key, value) -> out.put(key, List.copyOf(value)));
        return Map.copyOf(out);
    }

    /**
     * Creates a diagnostic that blocks compilation.
     */
    private static Diagnostic error(String code, String message) {
        return new Diagnostic(Severity.ERROR, code, message);
    }

    /**
     * Creates a diagnostic that is reported but still lets compilation succeed.
     */
    private static Diagnostic warning(String code, String message) {
        return new Diagnostic(Severity.WARNING, code, message);
    }

    /**
     * Record equality makes integer cell coordinates usable as map keys.
     */
    private record CellKey(int x, int z) {}
    /**
     * Block coordinates in the world plus the floor the point came from.
     */
    public record WorldPoint(double x, double y, double z, String floorId) {}
    /**
     * Keeps the source scenario and anchor alongside the spawns keyed by actor id and the
     * waypoints keyed by route id.
     */
    public record CompiledPlaybook(TacticalPlaybookScenario scenario, int anchorX, int anchorY, int anchorZ,
                                   Map<String, WorldPoint> actorSpawns,
                                   Map<String, List<WorldPoint>> routeWaypoints) {}
    public record CompileResult(CompiledPlaybook compiled, List<Diagnostic> diagnostics) {
        /**
         * A null diagnostics list becomes empty, and any list is copied, so the result is
         * immutable.
         */
        public CompileResult { diagnostics = List.copyOf(diagnostics == null ? List.of() : diagnostics); }
        /**
         * Requires both a playbook and no ERROR. compile never returns a playbook with errors, but
         * a directly constructed result could contain both.
         */
        public boolean success() { return compiled != null && diagnostics.stream().noneMatch(d -> d.severity() == Severity.ERROR); }
    }
    public record Diagnostic(Severity severity, String code, String message) {}
    public enum Severity { WARNING, ERROR }
}
