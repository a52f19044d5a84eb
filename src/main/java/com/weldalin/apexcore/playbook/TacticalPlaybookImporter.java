/*
 * Turns a JSON scenario string into a TacticalPlaybookScenario and throws IllegalArgumentException
 * on anything outside a fixed schema. The public parse method checks the size and root shape,
 * chooses the allowed fields by schemaVersion, and then builds each section in a fixed order:
 * metadata, map, building, actors, places, routes, advisory, evaluation. The parsed map and the
 * building's floor ids are passed down so every cell and point is range-checked. The parsed actor
 * and place lists are passed on so that routes and criteria can only refer to ids that already
 * exist. Small typed readers at the end of the class do every field lookup, so each value is
 * required, type-checked and bounded in one place.
 */
package com.weldalin.apexcore.playbook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** Strict bounded parser for Tactical Playbook scenarios, schema versions 1 and 2. */
public final class TacticalPlaybookImporter {
    /**
     * Limit on the raw text length in Java chars (1024 × 1024). It is checked before any parsing,
     * so oversized input never reaches Gson.
     */
    public static final int MAX_JSON_CHARS = 1_048_576;
    /**
     * Caps the actors array and also the length of each route's actorIds list.
     */
    public static final int MAX_ACTORS = 128;
    public static final int MAX_PLACES = 128;
    public static final int MAX_ROUTES = 128;
    /**
     * Shared cap for place boundary points and route waypoints.
     */
    public static final int MAX_POINTS_PER_OBJECT = 512;
    public static final int MAX_FLOORS = 16;
    /**
     * Counted across all floors together, not per floor.
     */
    public static final int MAX_BUILDING_CELLS = 65_536;
    /**
     * Caps both the evaluation criteria array and the advisory successCriteria strings.
     */
    public static final int MAX_CRITERIA = 32;
    /**
     * Identifiers are 1 to 64 characters from letters, digits, dot, underscore, colon and hyphen.
     * matches() requires the whole value to fit the pattern.
     */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9._:-]{1,64}");
    /**
     * A lowercase namespace, a colon, then a lowercase path that may also contain slashes. For
     * example, "minecraft:pillager" matches, while "Minecraft:Pillager" does not.
     */
    private static final Pattern RESOURCE = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Root keys rejected by name before the generic unknown-field check, so the error message
     * names the specific field.
     */
    private static final Set<String> FORBIDDEN_ROOT_FIELDS = Set.of(
            "observations",
            "acceptedObservations",
            "rewards",
            "policyUpdates",
            "qValues",
            "leases",
            "directives");

    /**
     * Holds only static methods and cannot be instantiated.
     */
    private TacticalPlaybookImporter() {
    }

    /**
     * Returns a fully validated scenario, or throws IllegalArgumentException whose message names
     * the first failing field in parse order.
     */
    public static TacticalPlaybookScenario parse(String json) {
        if (json == null || json.isBlank()) {
            throw invalid("Scenario JSON is empty");
        }
        if (json.length() > MAX_JSON_CHARS) {
            throw invalid("Scenario JSON exceeds the 1 MiB limit");
        }
        final JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // The root-shape error thrown inside this try is an IllegalArgumentException, so it
            // passes through the catch unchanged instead of being reported as malformed JSON.
            if (!parsed.isJsonObject()) {
                throw invalid("Scenario root must be an object");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonParseException | IllegalStateException error) {
            throw invalid("Malformed scenario JSON", error);
        }
        // Runs before format and version are read, so a forbidden field is reported even when the
        // rest of the root is also wrong.
        for (String field : FORBIDDEN_ROOT_FIELDS) {
            if (root.has(field)) {
                throw invalid("Forbidden root field: " + field);
            }
        }

        // Integer bounds already limit schemaVersion to 1 or 2; values outside that range fail in
        // integer() with a bounds message.
        String format = string(root, "format", 80);
        int version = integer(root, "schemaVersion", 1, 2);
        // Both format names are accepted, but the returned scenario always carries
        // "apexcore:tactical_playbook" (see the constructor call below).
        if (!"apexcore:tactical_playbook".equals(format)
                && !"teammanagement:tactical_playbook".equals(format)) {
            throw invalid("Unsupported scenario format: " + format);
        }
        if (version != 1 && version != 2) {
            throw invalid("Unsupported scenario schemaVersion: " + version);
        }

        // Version 2 adds building and evaluation. Version 1 input containing either one fails as
        // an unknown field, and version 2 input missing either one fails in object().
        Set<String> rootFields = version == 1
                ? Set.of("format", "schemaVersion", "metadata", "map", "actors", "places", "routes", "advisory")
                : Set.of("format", "schemaVersion", "metadata", "map", "building", "actors", "places", "routes",
                "advisory", "evaluation");
        rejectUnknown(root, rootFields, "scenario");

        TacticalPlaybookScenario.Metadata metadata = metadata(object(root, "metadata"));
        TacticalPlaybookScenario.GridMap map = map(object(root, "map"));
        // The building must be parsed before actors, places and routes because their points are
        // checked against its floor ids. For version 1 the floor set is empty and points carry no
        // floor id.
        TacticalPlaybookScenario.Building building = version >= 2
                ? building(object(root, "building"), map)
                : TacticalPlaybookScenario.Building.empty();
        Set<String> floorIds = building.floors().stream()
                .map(TacticalPlaybookScenario.Floor::id)
                .collect(Collectors.toUnmodifiableSet());
        List<TacticalPlaybookScenario.Actor> actors = actors(array(root, "actors"), map, floorIds, version);
        List<TacticalPlaybookScenario.Place> places = places(array(root, "places"), map, floorIds, version);
        // Routes are parsed after actors and places because they resolve actorIds and
        // targetPlaceId against the lists already parsed.
        List<TacticalPlaybookScenario.Route> routes = routes(array(root, "routes"), map, actors, places, floorIds, version);

        // Each list already rejected duplicates within itself. This pass rejects an id reused
        // across actors, places and routes, such as an actor and a place both named "alpha". Floor
        // and criterion ids are not part of this check.
        Set<String> objectIds = new HashSet<>();
        actors.forEach(actor -> addGlobalId(objectIds, actor.id()));
        places.forEach(place -> addGlobalId(objectIds, place.id()));
        routes.forEach(route -> addGlobalId(objectIds, route.id()));

        TacticalPlaybookScenario.Advisory advisory = advisory(object(root, "advisory"));
        // Evaluation needs the final actor and place lists to check its criterion targets.
        TacticalPlaybookScenario.Evaluation evaluation = version >= 2
                ? evaluation(object(root, "evaluation"), actors, places)
                : TacticalPlaybookScenario.Evaluation.empty();
        return new TacticalPlaybookScenario(
                "apexcore:tactical_playbook",
                version,
                metadata,
                map,
                building,
                actors,
                places,
                routes,
                advisory,
                evaluation);
    }

    /**
     * id must match the identifier pattern and name must be non-blank. description, createdAt and
     * updatedAt may be empty strings as long as they fit their length limits.
     */
    private static TacticalPlaybookScenario.Metadata metadata(JsonObject json) {
        rejectUnknown(json, Set.of("id", "name", "description", "createdAt", "updatedAt"), "metadata");
        return new TacticalPlaybookScenario.Metadata(
                identifier(json, "id"),
                nonBlank(json, "name", 80),
                string(json, "description", 500),
                string(json, "createdAt", 64),
                string(json, "updatedAt", 64));
    }

    private static TacticalPlaybookScenario.GridMap map(JsonObject json) {
        // Width and height are 8 to 128 cells and cellSizeBlocks is 1 to 8. The origin allows
        // ±30,000,000 on x and z and ±2,048 on y.
        rejectUnknown(json, Set.of("width", "height", "cellSizeBlocks", "origin"), "map");
        JsonObject origin = object(json, "origin");
        rejectUnknown(origin, Set.of("x", "y", "z"), "map.origin");
        return new TacticalPlaybookScenario.GridMap(
                integer(json, "width", 8, 128),
                integer(json, "height", 8, 128),
                integer(json, "cellSizeBlocks", 1, 8),
                new TacticalPlaybookScenario.Origin(
                        integer(origin, "x", -30_000_000, 30_000_000),
                        integer(origin, "y", -2_048, 2_048),
                        integer(origin, "z", -30_000_000, 30_000_000)));
    }

    private static TacticalPlaybookScenario.Building building(
            JsonObject json,
            TacticalPlaybookScenario.GridMap map) {
        // Every palette entry is required and must be a resource location.
        rejectUnknown(json, Set.of("palette", "floors"), "building");
        JsonObject paletteJson = object(json, "palette");
        rejectUnknown(paletteJson, Set.of(
                "floor", "wall", "ceiling", "door", "window", "cover", "connectorSupport"), "building.palette");
        TacticalPlaybookScenario.BlockPalette palette = new TacticalPlaybookScenario.BlockPalette(
                resource(paletteJson, "floor"),
                resource(paletteJson, "wall"),
                resource(paletteJson, "ceiling"),
                resource(paletteJson, "door"),
                resource(paletteJson, "window"),
                resource(paletteJson, "cover"),
                resource(paletteJson, "connectorSupport"));
        // A building needs between 1 and MAX_FLOORS floors; an empty array is rejected.
        JsonArray floorsJson = array(json, "floors");
        if (floorsJson.isEmpty() || floorsJson.size() > MAX_FLOORS) {
            throw invalid("building.floors requires 1-" + MAX_FLOORS + " floors");
        }
        List<TacticalPlaybookScenario.Floor> floors = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        // Running total over all floors. It is increased before this floor's cells are read, so an
        // oversized cells array is rejected without walking it.
        int totalCells = 0;
        for (JsonElement element : floorsJson) {
            JsonObject floorJson = asObject(element, "building floor");
            rejectUnknown(floorJson,
                    Set.of("id", "label", "baseY", "roomHeight", "ceiling", "cells"), "building floor");
            String id = identifier(floorJson, "id");
            if (!ids.add(id)) {
                throw invalid("Duplicate floor id: " + id);
            }
            JsonArray cellsJson = array(floorJson, "cells");
            totalCells += cellsJson.size();
            if (totalCells > MAX_BUILDING_CELLS) {
                throw invalid("Building exceeds " + MAX_BUILDING_CELLS + " cells");
            }
            List<TacticalPlaybookScenario.BuildingCell> cells = new ArrayList<>();
            // The duplicate check is per floor: two floors may each have a cell at the same x,z.
            Set<Long> occupied = new HashSet<>();
            for (JsonElement cellElement : cellsJson) {
                JsonObject cell = asObject(cellElement, "building cell");
                rejectUnknown(cell, Set.of("x", "z", "type", "facing"), "building cell");
                // Cell coordinates are whole grid indices from 0 to width-1 and 0 to height-1.
                // Points, by contrast, are decimals up to width and height inclusive.
                int x = integer(cell, "x", 0, map.width() - 1);
                int z = integer(cell, "z", 0, map.height() - 1);
                // Packs x into the high 32 bits and z into the low 32 bits. For example, x=3 and
                // z=5 give 0x0000000300000005, so each non-negative coordinate pair maps to its
                // own long.
                long key = ((long) x << 32) ^ (z & 0xffffffffL);
                if (!occupied.add(key)) {
                    throw invalid("Floor " + id + " has duplicate cell " + x + "," + z);
                }
                cells.add(new TacticalPlaybookScenario.BuildingCell(
                        x,
                        z,
                        enumValue(cell, "type", TacticalPlaybookScenario.CellType.class),
                        optionalEnum(cell, "facing", TacticalPlaybookScenario.Facing.class,
                                TacticalPlaybookScenario.Facing.NORTH)));
            }
            // Floor fields are read after its cells, so a cell error is reported before a bad
            // label or baseY on the same floor.
            floors.add(new TacticalPlaybookScenario.Floor(
                    id,
                    nonBlank(floorJson, "label", 60),
                    integer(floorJson, "baseY", -256, 512),
                    integer(floorJson, "roomHeight", 3, 8),
                    bool(floorJson, "ceiling"),
                    cells));
        }
        // Sorted by baseY and then by id, so the returned floors run bottom-up whatever their
        // input order.
        floors.sort(Comparator
                .comparingInt(TacticalPlaybookScenario.Floor::baseY)
                .thenComparing(TacticalPlaybookScenario.Floor::id));
        // After sorting, equal baseY values sit next to each other, so this loop rejects any two
        // floors sharing a baseY. For example, baseY values 0, 4, 4 fail at the third floor.
        for (int i = 1; i < floors.size(); i++) {
            TacticalPlaybookScenario.Floor previous = floors.get(i - 1);
            TacticalPlaybookScenario.Floor current = floors.get(i);
            if (current.baseY() <= previous.baseY()) {
                throw invalid("Floors must have distinct ascending baseY values");
            }
        }
        return new TacticalPlaybookScenario.Building(palette, floors);
    }

    private static List<TacticalPlaybookScenario.Actor> actors(
            JsonArray array,
            TacticalPlaybookScenario.GridMap map,
            Set<String> floorIds,
            int version) {
        bounded(array, MAX_ACTORS, "actors");
        List<TacticalPlaybookScenario.Actor> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement element : array) {
            JsonObject json = asObject(element, "actor");
            // Only version 2 accepts entityType. A version 1 actor with that field fails the
            // unknown-field check.
            Set<String> fields = version >= 2
                    ? Set.of("id", "side", "role", "label", "entityType", "position")
                    : Set.of("id", "side", "role", "label", "position");
            rejectUnknown(json, fields, "actor");
            String id = identifier(json, "id");
            if (!ids.add(id)) {
                throw invalid("Duplicate actor id: " + id);
            }
            out.add(new TacticalPlaybookScenario.Actor(
                    id,
                    enumValue(json, "side", TacticalPlaybookScenario.Side.class),
                    enumValue(json, "role", TacticalPlaybookScenario.Role.class),
                    nonBlank(json, "label", 40),
                    version >= 2 ? resource(json, "entityType") : "minecraft:pillager",
                    point(object(json, "position"), map, floorIds, version, "actor " + id)));
        }
        return List.copyOf(out);
    }

    private static List<TacticalPlaybookScenario.Place> places(
            JsonArray array,
            TacticalPlaybookScenario.GridMap map,
            Set<String> floorIds,
            int version) {
        bounded(array, MAX_PLACES, "places");
        List<TacticalPlaybookScenario.Place> out = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement element : array) {
            JsonObject json = asObject(element, "place");
            rejectUnknown(json, Set.of(
                    "id", "type", "label", "bounds", "suitability", "occupationConfidence", "state"), "place");
            String id = identifier(json, "id");
            if (!ids.add(id)) {
                throw invalid("Duplicate place id: " + id);
            }
            // A place is a boundary of 3 to MAX_POINTS_PER_OBJECT points, each validated as a
            // point on the map.
            JsonArray boundsJson = array(json, "bounds");
            if (boundsJson.size() < 3 || boundsJson.size() > MAX_POINTS_PER_OBJECT) {
                throw invalid("Place " + id + " requires 3-" + MAX_POINTS_PER_OBJECT + " boundary points");
            }
            List<TacticalPlaybookScenario.Point> bounds = new ArrayList<>();
            for (JsonElement point : boundsJson) {
                bounds.add(point(asObject(point, "place boundary"), map, floorIds, version, "place " + id));
            }
            // In version 2, every boundary point must name the same floor. In version 1 every
            // floorId is null, so the check is skipped.
            if (version >= 2 && bounds.stream()
                    .map(TacticalPlaybookScenario.Point::floorId)
                    .distinct()
                    .count() != 1L) {
                throw invalid("Place " + id + " must stay on one floor");
            }
            out.add(new TacticalPlaybookScenario.Place(
                    id,
                    enumValue(json, "type", TacticalPlaceType.class),
                    nonBlank(json, "label", 60),
                    bounds,
                    decimal(json, "suitability", 0D, 1D),
                    decimal(json, "occupationConfidence", 0D, 1D),
                    enumValue(json, "state", TacticalPlaybookScenario.PlaceState.class)));
        }
        return List.copyOf(out);
    }

    private static List<TacticalPlaybookScenario.Route> routes(
            JsonArray array,
            TacticalPlaybookScenario.GridMap map,
            List<TacticalPlaybookScenario.Actor> actors,
            List<TacticalPlaybookScenario.Place> places,
            Set<String> floorIds,
            int version) {
        bounded(array, MAX_ROUTES, "routes");
        // Actor ids are unique at this point, so each key maps to exactly one actor.
        Map<String, TacticalPlaybookScenario.Actor> actorById = new HashMap<>();
        actors.forEach(actor -> actorById.put(actor.id(), actor));
        Set<String> placeIds = places.stream().map(TacticalPlaybookScenario.Place::id)
                .collect(Collectors.toSet());
        Set<String> routeIds = new HashSet<>();
        List<TacticalPlaybookScenario.Route> out = new ArrayList<>();
        for (JsonElement element : array) {
            JsonObject json = asObject(element, "route");
            Set<String> fields = version >= 2
                    ? Set.of("id", "side", "actorIds", "option", "label", "waypoints", "targetPlaceId", "corridorWidth")
                    : Set.of("id", "side", "actorIds", "option", "label", "waypoints", "targetPlaceId");
            rejectUnknown(json, fields, "route");
            String id = identifier(json, "id");
            if (!routeIds.add(id)) {
                throw invalid("Duplicate route id: " + id);
            }
            TacticalPlaybookScenario.Side side = enumValue(json, "side", TacticalPlaybookScenario.Side.class);
            // actorIds may be empty and may repeat an id. Each listed id must name a parsed actor
            // whose side equals the route's side.
            List<String> actorIds = stringList(array(json, "actorIds"), MAX_ACTORS, "route actorIds");
            for (String actorId : actorIds) {
                TacticalPlaybookScenario.Actor actor = actorById.get(actorId);
                if (actor == null) {
                    throw invalid("Route " + id + " references unknown actor " + actorId);
                }
                if (actor.side() != side) {
                    throw invalid("Route " + id + " and actor " + actorId + " have different sides");
                }
            }
            JsonArray waypointJson = array(json, "waypoints");
            // A route needs at least two waypoints and at most MAX_POINTS_PER_OBJECT.
            if (waypointJson.size() < 2 || waypointJson.size() > MAX_POINTS_PER_OBJECT) {
                throw invalid("Route " + id + " requires 2-" + MAX_POINTS_PER_OBJECT + " waypoints");
            }
            List<TacticalPlaybookScenario.Point> waypoints = new ArrayList<>();
            for (JsonElement waypoint : waypointJson) {
                waypoints.add(point(asObject(waypoint, "route waypoint"), map, floorIds, version, "route " + id));
            }
            // targetPlaceId is optional: a missing key, null or blank value means no target.
            // Otherwise it must name a parsed place.
            String targetPlaceId = nullableIdentifier(json, "targetPlaceId");
            if (targetPlaceId != null && !placeIds.contains(targetPlaceId)) {
                throw invalid("Route " + id + " references unknown target place " + targetPlaceId);
            }
            // Version 2 reads a corridor width between 0.5 and 8. Version 1 routes, which may not
            // carry the field, use 2.
            double corridorWidth = version >= 2 ? decimal(json, "corridorWidth", 0.5D, 8D) : 2D;
            out.add(new TacticalPlaybookScenario.Route(
                    id,
                    side,
                    actorIds,
                    enumValue(json, "option", StrongpointOption.class),
                    nonBlank(json, "label", 80),
                    waypoints,
                    targetPlaceId,
                    corridorWidth));
        }
        return List.copyOf(out);
    }

    private static TacticalPlaybookScenario.Advisory advisory(JsonObject json) {
        rejectUnknown(json, Set.of(
                "readOnly", "preferredOption", "allowedOptions", "rationale", "successCriteria"), "advisory");
        // Only read-only advisories are accepted, and the stored flag is the constant true.
        boolean readOnly = bool(json, "readOnly");
        if (!readOnly) {
            throw invalid("advisory.readOnly must be true");
        }
        // At most 11 names are accepted, counted before duplicates are removed. enumList keeps the
        // first occurrence of each option in input order.
        List<StrongpointOption> allowed = enumList(array(json, "allowedOptions"),
                11, StrongpointOption.class, "allowedOptions");
        StrongpointOption preferred = enumValue(json, "preferredOption", StrongpointOption.class);
        // An empty allowedOptions list therefore always fails here, because the preferred option
        // cannot be in it.
        if (!allowed.contains(preferred)) {
            throw invalid("preferredOption must be present in allowedOptions");
        }
        return new TacticalPlaybookScenario.Advisory(
                true,
                preferred,
                allowed,
                string(json, "rationale", 1000),
                stringList(array(json, "successCriteria"), MAX_CRITERIA, "successCriteria"));
    }

    private static TacticalPlaybookScenario.Evaluation evaluation(
            JsonObject json,
            List<TacticalPlaybookScenario.Actor> actors,
            List<TacticalPlaybookScenario.Place> places) {
        rejectUnknown(json, Set.of("maxDurationTicks", "criteria"), "evaluation");
        // Id sets built from the parsed lists, so target checks are simple membership tests.
        Set<String> actorIds = actors.stream().map(TacticalPlaybookScenario.Actor::id)
                .collect(Collectors.toSet());
        Set<String> placeIds = places.stream().map(TacticalPlaybookScenario.Place::id)
                .collect(Collectors.toSet());
        JsonArray criteriaJson = array(json, "criteria");
        // criteria is required but may be empty; only the upper bound is enforced.
        bounded(criteriaJson, MAX_CRITERIA, "evaluation criteria");
        List<TacticalPlaybookScenario.Criterion> criteria = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement element : criteriaJson) {
            JsonObject criterion = asObject(element, "criterion");
            rejectUnknown(criterion, Set.of(
                    "id", "type", "targetActorId", "targetPlaceId", "value", "durationTicks", "outcome"), "criterion");
            String id = identifier(criterion, "id");
            if (!ids.add(id)) {
                throw invalid("Duplicate criterion id: " + id);
            }
            TacticalPlaybookScenario.CriterionType type = enumValue(
                    criterion, "type", TacticalPlaybookScenario.CriterionType.class);
            String target = nullableIdentifier(criterion, "targetActorId");
            String targetPlace = nullableIdentifier(criterion, "targetPlaceId");
            if (target != null && !actorIds.contains(target)) {
                throw invalid("Criterion " + id + " references unknown actor " + target);
            }
            if (targetPlace != null && !placeIds.contains(targetPlace)) {
                throw invalid("Criterion " + id + " references unknown place " + targetPlace);
            }
            // These three threat types need a target actor, and THREAT_LEFT_PLACE also needs a
            // target place. Other types may omit either target, but any target they give must
            // exist.
            if ((type == TacticalPlaybookScenario.CriterionType.THREAT_DOWNED
                    || type == TacticalPlaybookScenario.CriterionType.THREAT_DEAD
                    || type == TacticalPlaybookScenario.CriterionType.THREAT_LEFT_PLACE) && target == null) {
                throw invalid("Criterion " + id + " requires targetActorId");
            }
            if (type == TacticalPlaybookScenario.CriterionType.THREAT_LEFT_PLACE && targetPlace == null) {
                throw invalid("Criterion " + id + " requires targetPlaceId");
            }
            criteria.add(new TacticalPlaybookScenario.Criterion(
                    id,
                    type,
                    target,
                    targetPlace,
                    decimal(criterion, "value", -1_000_000D, 1_000_000D),
                    integer(criterion, "durationTicks", 0, 72_000),
                    enumValue(criterion, "outcome", TacticalPlaybookScenario.CriterionOutcome.class)));
        }
        // maxDurationTicks is read after the criteria, so a criterion error is reported first. Its
        // range is 20 to 72,000.
        return new TacticalPlaybookScenario.Evaluation(
                integer(json, "maxDurationTicks", 20, 72_000), criteria);
    }

    /**
     * Points are continuous grid coordinates: x in [0, width] and z in [0, height], both
     * inclusive. On a 16-wide map, x=16.0 passes and 16.5 fails. Version 2 also requires a floorId
     * naming a parsed floor, while version 1 yields a null floorId.
     */
    private static TacticalPlaybookScenario.Point point(
            JsonObject json,
            TacticalPlaybookScenario.GridMap map,
            Set<String> floorIds,
            int version,
            String owner) {
        rejectUnknown(json, version >= 2 ? Set.of("x", "z", "floorId") : Set.of("x", "z"), owner + " point");
        double x = decimal(json, "x", 0D, map.width());
        double z = decimal(json, "z", 0D, map.height());
        String floorId = version >= 2 ? identifier(json, "floorId") : null;
        if (version >= 2 && !floorIds.contains(floorId)) {
            throw invalid(owner + " references unknown floor " + floorId);
        }
        return new TacticalPlaybookScenario.Point(x, z, floorId);
    }

    private static JsonObject object(JsonObject parent, String field) {
        JsonElement element = parent.get(field);
        // A missing field and a field of the wrong type produce the same message.
        if (element == null || !element.isJsonObject()) {
            throw invalid(field + " must be an object");
        }
        return element.getAsJsonObject();
    }

    private static JsonArray array(JsonObject parent, String field) {
        JsonElement element = parent.get(field);
        if (element == null || !element.isJsonArray()) {
            throw invalid(field + " must be an array");
        }
        return element.getAsJsonArray();
    }

    private static JsonObject asObject(JsonElement element, String owner) {
        if (element == null || !element.isJsonObject()) {
            throw invalid(owner + " must be an object");
        }
        return element.getAsJsonObject();
    }

    private static String identifier(JsonObject json, String field) {
        // nonBlank enforces the 64-character limit and rejects blanks before the pattern runs, so
        // the pattern only sees non-empty values.
        String value = nonBlank(json, field, 64);
        if (!ID.matcher(value).matches()) {
            throw invalid(field + " contains unsupported characters: " + value);
        }
        return value;
    }

    /**
     * A missing key, a JSON null and a blank string are all treated as absent. Any other value
     * must pass identifier(), which also re-checks that it is a string.
     */
    private static String nullableIdentifier(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isBlank()) {
            return null;
        }
        return identifier(json, field);
    }

    private static String resource(JsonObject json, String field) {
        // Allows up to 128 characters, then requires the namespace:path form defined by RESOURCE.
        String value = nonBlank(json, field, 128);
        if (!RESOURCE.matcher(value).matches()) {
            throw invalid(field + " is not a resource location: " + value);
        }
        return value;
    }

    private static String nonBlank(JsonObject json, String field, int maxLength) {
        String value = string(json, field, maxLength);
        if (value.isBlank()) {
            throw invalid(field + " must not be blank");
        }
        return value;
    }

    /**
     * Only JSON string primitives are accepted; numbers and booleans are not turned into text. The
     * length is counted in Java chars.
     */
    private static String string(JsonObject json, String field, int maxLength) {
        JsonElement value = json.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            throw invalid(field + " must be a string");
        }
        String text = value.getAsString();
        if (text.length() > maxLength) {
            throw invalid(field + " exceeds " + maxLength + " characters");
        }
        return text;
    }

    /**
     * A missing field leaves value null, so getAsInt throws NullPointerException. That is caught
     * below and reported as "must be an integer".
     */
    private static int integer(JsonObject json, String field, int min, int max) {
        JsonElement value = json.get(field);
        try {
            int number = value.getAsInt();
            // The double comparison rejects fractional numbers: 2.5 reads as 2 through getAsInt
            // but as 2.5 through getAsDouble, so it fails. The IllegalArgumentException thrown
            // here is not one of the caught types, so it passes out with its bounds message.
            if (number < min || number > max || value.getAsDouble() != number) {
                throw invalid(field + " is outside its integer bounds");
            }
            return number;
        } catch (NullPointerException | NumberFormatException | UnsupportedOperationException error) {
            throw invalid(field + " must be an integer", error);
        }
    }

    private static double decimal(JsonObject json, String field, double min, double max) {
        JsonElement value = json.get(field);
        try {
            double number = value.getAsDouble();
            // Bounds are inclusive at both ends, and non-finite values are rejected before the
            // range test.
            if (!Double.isFinite(number) || number < min || number > max) {
                throw invalid(field + " is outside its numeric bounds");
            }
            return number;
        } catch (NullPointerException | NumberFormatException | UnsupportedOperationException error) {
            throw invalid(field + " must be numeric", error);
        }
    }

    private static boolean bool(JsonObject json, String field) {
        JsonElement value = json.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw invalid(field + " must be boolean");
        }
        return value.getAsBoolean();
    }

    private static <E extends Enum<E>> E enumValue(JsonObject json, String field, Class<E> type) {
        // The name must match an enum constant exactly, including case, as Enum.valueOf requires.
        String value = string(json, field, 64);
        try {
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException error) {
            throw invalid("Unknown " + field + ": " + value, error);
        }
    }

    private static <E extends Enum<E>> E optionalEnum(
            JsonObject json, String field, Class<E> type, E fallback) {
        // Falls back only when the key is missing or null. Any other value must be a valid
        // constant name.
        return json.has(field) && !json.get(field).isJsonNull()
                ? enumValue(json, field, type)
                : fallback;
    }

    private static List<String> stringList(JsonArray array, int max, String owner) {
        // Only an upper bound applies, so an empty array yields an empty list. Each entry must be
        // a JSON string of at most 256 chars.
        bounded(array, max, owner);
        List<String> out = new ArrayList<>();
        for (JsonElement value : array) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                throw invalid(owner + " values must be strings");
            }
            String text = value.getAsString();
            if (text.length() > 256) {
                throw invalid(owner + " value exceeds 256 characters");
            }
            out.add(text);
        }
        return List.copyOf(out);
    }

    private static <E extends Enum<E>> List<E> enumList(JsonArray array, int max, Class<E> type, String owner) {
        List<String> names = stringList(array, max, owner);
        List<E> out = new ArrayList<>();
        for (String name : names) {
            try {
                E value = Enum.valueOf(type, name);
                // Repeated names are dropped rather than rejected. For example, ["A", "B", "A"]
                // yields [A, B].
                if (!out.contains(value)) {
                    out.add(value);
                }
            } catch (IllegalArgumentException error) {
                throw invalid("Unknown " + owner + " value: " + name, error);
            }
        }
        return List.copyOf(out);
    }

    private static void bounded(JsonArray array, int max, String owner) {
        // There is no lower bound here; callers that need a minimum size check it themselves.
        if (array.size() > max) {
            throw invalid(owner + " exceeds the limit of " + max);
        }
    }

    private static void rejectUnknown(JsonObject json, Set<String> allowed, String owner) {
        // Only flags extra keys. Required fields are enforced later, when each reader finds its
        // key missing.
        for (String field : json.keySet()) {
            if (!allowed.contains(field)) {
                throw invalid(owner + " contains unknown field: " + field);
            }
        }
    }

    private static void addGlobalId(Set<String> ids, String id) {
        // Set.add returns false when the id is already present in the shared set.
        if (!ids.add(id)) {
            throw invalid("Object id is duplicated across collections: " + id);
        }
    }

    /**
     * Every validation failure in the class surfaces as this one exception type, optionally
     * carrying the parser or conversion error as its cause.
     */
    private static IllegalArgumentException invalid(String message) {
        return new IllegalArgumentException(message);
    }

    private static IllegalArgumentException invalid(String message, Throwable cause) {
        return new IllegalArgumentException(message, cause);
    }
}
