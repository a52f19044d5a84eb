/*
 * Runs at most one tactical playbook training session per dimension, keyed by the dimension's id
 * string. start builds the arena with TacticalPlaybookMaterializer, spawns the scenario's actors
 * on a freshly allocated pair of isolated teams, and gives each route actor a RouteState. Every
 * even game tick, onLevelTick advances the session: route guidance first, then target acquisition,
 * then criteria, then the time limit. A session ends through finish, which records a one-line
 * result per dimension for status, may update doctrine data, and removes every spawned entity and
 * both teams. Static entry points lock on the class, and tick itself runs outside the lock.
 */
package com.weldalin.apexcore.playbook;

import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.training.TrainingIsolation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "apexcore")
public final class TacticalPlaybookTrainingRuntime {
    /**
     * Live sessions by dimension key; start replaces any session already running in that
     * dimension.
     */
    private static final Map<String, Session> SESSIONS = new HashMap<>();
    /**
     * Last finished result per dimension, shown by status while idle and kept after its session is
     * gone.
     */
    private static final Map<String, String> LAST_RESULTS = new HashMap<>();

    private TacticalPlaybookTrainingRuntime() {}

    /**
     * Stops any current session first, so its actors and teams are cleaned up before new ones
     * spawn. If spawning or route assignment throws, the partly spawned session is cleaned up and
     * a failed StartResult carries the exception message and zero actors. The session is only
     * registered once both steps succeed.
     */
    public static synchronized StartResult start(ServerLevel level, TacticalPlaybookCompiler.CompiledPlaybook compiled, UUID creator) {
        String dimensionKey = level.m_46472_().m_135782_().toString();
        stop(level);
        TacticalPlaybookMaterializer.BuildResult build = TacticalPlaybookMaterializer.build(level, compiled, creator);
        UUID arenaId = UUID.randomUUID();
        int team = allocateTeamBase(arenaId);
        // The opposing side always gets the odd id one above the even team base.
        Session session = new Session(level, compiled, build, arenaId, team, team + 1, level.m_46467_());
        try {
            session.spawnActors();
            session.assignRoutes();
            SESSIONS.put(dimensionKey, session);
            return new StartResult(true, "running", build.navRegionId(), session.entities.size());
        } catch (RuntimeException error) {
            session.cleanup();
            return new StartResult(false, error.getMessage(), build.navRegionId(), 0);
        }
    }

    /**
     * The base is always even and lies in 1,500,000,000 to 1,699,999,998; for example a hash of -7
     * gives floorMod 99,999,993, doubled to 199,999,986, so the first candidate is 1,699,999,986.
     * Stepping by 2 keeps the pair aligned, and passing 1,700,000,000 wraps back to 1,500,000,000;
     * the sums stay below Integer.MAX_VALUE.
     */
    private static int allocateTeamBase(UUID arenaId) {
        // Pairs of team ids (team, opposition) from a reserved range, wrapping around.
        int candidate = 1_500_000_000 + Math.floorMod(arenaId.hashCode(), 100_000_000) * 2;
        for (int attempts = 0; attempts < 100_000; attempts++) {
            if (!TeamManager.teamExists(candidate) && !TeamManager.teamExists(candidate + 1)) return candidate;
            candidate += 2;
            if (candidate >= 1_700_000_000) candidate = 1_500_000_000;
        }
        throw new IllegalStateException("No isolated training team ids are available");
    }

    /**
     * Removes the session before finishing it, so a STOP outcome is logged and stored in
     * LAST_RESULTS but never reaches the doctrine record.
     */
    public static synchronized boolean stop(ServerLevel level) {
        Session old = SESSIONS.remove(level.m_46472_().m_135782_().toString());
        if (old == null) return false;
        old.finish("stopped by operator", TacticalPlaybookScenario.CriterionOutcome.STOP);
        return true;
    }

    public static synchronized String status(ServerLevel level) {
        String key = level.m_46472_().m_135782_().toString();
        Session session = SESSIONS.get(key);
        return session == null ? "idle; last=" + LAST_RESULTS.getOrDefault(key, "none") : session.status();
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // Only the END phase on server levels is handled.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Session session;
        synchronized (TacticalPlaybookTrainingRuntime.class) {
            session = SESSIONS.get(level.m_46472_().m_135782_().toString());
        }
        // Sessions advance on even game ticks only, so RouteState counters count every other game
        // tick, while criterion holds compare game times and so are in game ticks.
        if (session == null || level.m_46467_() % 2L != 0L) return;
        if (session.tick()) {
            synchronized (TacticalPlaybookTrainingRuntime.class) {
                // The two-argument remove drops the entry only if it still maps to this session,
                // so a session started meanwhile is kept.
                SESSIONS.remove(level.m_46472_().m_135782_().toString(), session);
            }
        }
    }

    @SubscribeEvent
    public static synchronized void onServerStopped(ServerStoppingEvent ignored) {
        // Cleans up directly without finish, so shutdown records no result and no doctrine
        // outcome.
        SESSIONS.values().forEach(Session::cleanup);
        SESSIONS.clear();
        LAST_RESULTS.clear();
    }

    /**
     * One running scenario: its spawned entities, route progress and criterion timers, all keyed
     * by actor or criterion id.
     */
    private static final class Session {
        private final ServerLevel level;
        private final TacticalPlaybookCompiler.CompiledPlaybook compiled;
        private final TacticalPlaybookMaterializer.BuildResult build;
        private final UUID arenaId;
        private final int teamId;
        private final int enemyTeamId;
        private final long started;
        private final Map<String, LivingEntity> entities = new LinkedHashMap<>();
        private final Map<String, RouteState> routes = new LinkedHashMap<>();
        /**
         * Game time at which each criterion became continuously true; cleared as soon as it turns
         * false.
         */
        private final Map<String, Long> criterionSince = new HashMap<>();
        /**
         * ADVANCE criteria already met; they are skipped for the rest of the session.
         */
        private final Map<String, Boolean> advanced = new HashMap<>();
        private long lastFriendlyDamage;
        private String lastEvent = "starting";
        /**
         * Guards finish so the result, doctrine record and cleanup happen once.
         */
        private boolean finished;

        private Session(ServerLevel level, TacticalPlaybookCompiler.CompiledPlaybook compiled,
                TacticalPlaybookMaterializer.BuildResult build, UUID arenaId, int teamId, int enemyTeamId, long started) {
            this.level = level;
            this.compiled = compiled;
            this.build = build;
            this.arenaId = arenaId;
            this.teamId = teamId;
            this.enemyTeamId = enemyTeamId;
            this.started = started;
            // Starting the damage clock at session start lets INCOMING_FIRE_QUIET be met after its
            // duration even if no team actor is ever hit.
            this.lastFriendlyDamage = started;
        }

        /**
         * Any throw aborts start; entities already put in the map are removed by cleanup, and an
         * actor whose team assignment fails is discarded here because it never reaches the map.
         */
        private void spawnActors() {
            for (TacticalPlaybookScenario.Actor actor : compiled.scenario().actors()) {
                EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(actor.entityType()));
                if (type == null) throw new IllegalArgumentException("Unknown entity type for " + actor.label());
                Entity created = type.m_20615_(level);
                if (!(created instanceof LivingEntity living)) throw new IllegalArgumentException(actor.label() + " is not a living entity");
                TacticalPlaybookCompiler.WorldPoint point = compiled.actorSpawns().get(actor.id());
                living.m_7678_(point.x(), point.y(), point.z(), 0.0F, 0.0F);
                if (living instanceof Mob mob) {
                    mob.m_6518_(level, level.m_6436_(BlockPos.m_274561_(point.x(), point.y(), point.z())), MobSpawnType.COMMAND, null, null);
                    mob.m_21530_();
                    mob.m_6710_(null);
                }
                // The entity is added to the level before team assignment; both OK and MOVED_TEAM
                // count as success.
                if (!level.m_7967_(living)) throw new IllegalStateException("Could not spawn " + actor.label());
                int id = actor.side() == TacticalPlaybookScenario.Side.TEAM ? teamId : enemyTeamId;
                TeamManager.AssignResult assigned = TeamManager.assignToTeam(
                    null, living, id, actor.side() == TacticalPlaybookScenario.Side.TEAM ? "Playbook team" : "Playbook opposition");
                if (assigned != TeamManager.AssignResult.OK && assigned != TeamManager.AssignResult.MOVED_TEAM) {
                    living.m_146870_();
                    throw new IllegalStateException("Team assignment failed for " + actor.label() + ": " + assigned);
                }
                TrainingIsolation.markParticipant(living, arenaId, actor.side().name());
                TeamRole role = switch (actor.role()) {
                    case LEADER -> TeamRole.LEADER;
                    case SCOUT, SNIPER -> TeamRole.EDGE;
                    default -> TeamRole.MEMBER;
                };
                // LEADER maps to LEADER, SCOUT and SNIPER to EDGE; other roles stay MEMBER and
                // need no role change call.
                if (role != TeamRole.MEMBER) TeamManager.changeRole(null, living.m_20148_(), id, role);
                entities.put(actor.id(), living);
            }
        }

        /**
         * Each actor may follow at most one route, and every route actor must be a Mob; actors
         * without a route get no RouteState and so are free to fight from the start.
         */
        private void assignRoutes() {
            Map<String, String> actorRoute = new HashMap<>();
            for (TacticalPlaybookScenario.Route route : compiled.scenario().routes()) {
                List<TacticalPlaybookCompiler.WorldPoint> points = compiled.routeWaypoints().get(route.id());
                for (String actorId : route.actorIds()) {
                    if (actorRoute.putIfAbsent(actorId, route.id()) != null) {
                        throw new IllegalArgumentException("Actor " + actorId + " is assigned to more than one simultaneous route");
                    }
                    LivingEntity entity = entities.get(actorId);
                    if (!(entity instanceof Mob mob)) throw new IllegalArgumentException("Route actor " + actorId + " is not a Mob");
                    routes.put(actorId, new RouteState(mob, route, points));
                }
            }
            lastEvent = "actors spawned; route guidance active";
        }

        /**
         * Returns true once the session has finished, telling onLevelTick to drop it. A positive
         * f_20916_ on any team actor moves the friendly damage clock to now.
         */
        private boolean tick() {
            if (finished) return true;
            long now = level.m_46467_();
            for (TacticalPlaybookScenario.Actor actor : compiled.scenario().actors()) {
                LivingEntity living = entities.get(actor.id());
                if (actor.side() == TacticalPlaybookScenario.Side.TEAM && living != null && living.f_20916_ > 0) {
                    lastFriendlyDamage = now;
                }
            }
            for (RouteState route : routes.values()) route.tick();
            // The first stalled route fails the whole lesson before any criterion is looked at.
            RouteState failedRoute = routes.values().stream().filter(state -> state.failed).findFirst().orElse(null);
            if (failedRoute != null) {
                finish("route stalled: " + failedRoute.route.label(), TacticalPlaybookScenario.CriterionOutcome.FAILURE);
                return true;
            }

            acquireTargetsForFinishedRoutes();

            // Success conditions are conjunctive. A normal criterion finishes
            // the lesson immediately, while an advance criterion is recorded once and then skipped.
            List<TacticalPlaybookScenario.Criterion> successRules = new ArrayList<>();
            // Criteria run in list order, so a FAILURE or STOP criterion that becomes ready ends
            // the lesson before success is checked on the same tick.
            boolean allSuccessRulesReady = true;
            for (TacticalPlaybookScenario.Criterion criterion : compiled.scenario().evaluation().criteria()) {
                if (advanced.getOrDefault(criterion.id(), false)) continue;
                boolean raw = criterionTrue(criterion, now);
                // INCOMING_FIRE_QUIET gets no extra hold because criterionTrue already measures
                // its quiet period against durationTicks.
                int hold = criterion.type() == TacticalPlaybookScenario.CriterionType.INCOMING_FIRE_QUIET
                    ? 0 : criterion.durationTicks();
                if (!raw) criterionSince.remove(criterion.id());
                // Example: a criterion with durationTicks 60 that first holds at game time 1000
                // becomes ready at 1060 or later, provided it never turns false in between, since
                // that resets the start time.
                long since = raw ? criterionSince.computeIfAbsent(criterion.id(), ignored -> now) : now;
                boolean ready = raw && now - since >= hold;
                if (criterion.outcome() == TacticalPlaybookScenario.CriterionOutcome.SUCCESS) {
                    successRules.add(criterion);
                    allSuccessRulesReady &= ready;
                    continue;
                }
                if (!ready) continue;
                if (criterion.outcome() == TacticalPlaybookScenario.CriterionOutcome.ADVANCE) {
                    advanced.put(criterion.id(), true);
                    lastEvent = "advanced: " + criterion.id();
                    continue;
                }
                finish("criterion " + criterion.id(), criterion.outcome());
                return true;
            }
            // Success needs at least one SUCCESS criterion, and all of them must be ready on the
            // same tick.
            if (!successRules.isEmpty() && allSuccessRulesReady) {
                finish("all success rules satisfied", TacticalPlaybookScenario.CriterionOutcome.SUCCESS);
                return true;
            }

            // The time limit is checked last, so a lesson that meets its success rules on the
            // final tick still succeeds.
            if (now - started >= compiled.scenario().evaluation().maxDurationTicks()) {
                finish("time limit", TacticalPlaybookScenario.CriterionOutcome.FAILURE);
                return true;
            }
            return false;
        }

        /**
         * Mobs with no route count as finished here. If no opponent is alive, the current target
         * is left unchanged.
         */
        private void acquireTargetsForFinishedRoutes() {
            // Mobs still on an unfinished route hold fire; the others target
            // the nearest living opponent.
            List<LivingEntity> team = actors(TacticalPlaybookScenario.Side.TEAM);
            List<LivingEntity> enemies = actors(TacticalPlaybookScenario.Side.ENEMY);
            for (TacticalPlaybookScenario.Actor actor : compiled.scenario().actors()) {
                LivingEntity living = entities.get(actor.id());
                if (!(living instanceof Mob mob) || !living.m_6084_()) continue;
                RouteState route = routes.get(actor.id());
                if (route != null && !route.complete) {
                    mob.m_6710_(null);
                    continue;
                }
                List<LivingEntity> opposing = actor.side() == TacticalPlaybookScenario.Side.TEAM ? enemies : team;
                // Picks the living opponent with the smallest m_20280_ value from this mob.
                opposing.stream()
                    .filter(LivingEntity::m_6084_)
                    .min(Comparator.comparingDouble(mob::m_20280_))
                    .ifPresent(mob::m_6710_);
            }
        }

        private List<LivingEntity> actors(TacticalPlaybookScenario.Side side) {
            List<LivingEntity> out = new ArrayList<>();
            for (TacticalPlaybookScenario.Actor actor : compiled.scenario().actors()) {
                LivingEntity e = entities.get(actor.id());
                if (actor.side() == side && e != null) out.add(e);
            }
            return out;
        }

        /**
         * A null or unknown target id yields a null target.
         */
        private boolean criterionTrue(TacticalPlaybookScenario.Criterion c, long now) {
            LivingEntity target = c.targetActorId() == null ? null : entities.get(c.targetActorId());
            return switch (c.type()) {
                case THREAT_DOWNED -> target != null && DownedManager.isDowned(target);
                // A missing target counts as dead.
                case THREAT_DEAD -> target == null || !target.m_6084_();
                // Also true when the place id matches no place, since insidePlace then returns
                // false.
                case THREAT_LEFT_PLACE -> target != null && !insidePlace(target, c.targetPlaceId());
                // Example: last damage at 500 with durationTicks 100 becomes true from game time
                // 600; a duration of 0 is treated as 1.
                case INCOMING_FIRE_QUIET -> now - lastFriendlyDamage >= Math.max(1, c.durationTicks());
                // Dead and downed team actors both count; the limit is rounded, so a value of 1.4
                // allows one casualty.
                case FRIENDLY_CASUALTIES_AT_MOST ->
                    actors(TacticalPlaybookScenario.Side.TEAM).stream()
                        .filter(e -> !e.m_6084_() || DownedManager.isDowned(e)).count() <= Math.round(c.value());
                // True immediately when the scenario assigns no routes, since allMatch on an empty
                // stream is true.
                case ASSIGNED_ROUTES_COMPLETE -> routes.values().stream().allMatch(route -> route.complete);
                case TIME_ELAPSED -> now - started >= Math.round(c.value());
            };
        }

        /**
         * False when the place or its floor is missing or the polygon has fewer than three points.
         */
        private boolean insidePlace(LivingEntity target, String placeId) {
            TacticalPlaybookScenario.Place place = compiled.scenario().places().stream()
                .filter(p -> p.id().equals(placeId)).findFirst().orElse(null);
            if (place == null) return false;
            List<TacticalPlaybookScenario.Point> polygon = place.bounds();
            if (polygon.size() < 3) return false;
            // The floor comes from the polygon's first vertex.
            TacticalPlaybookScenario.Floor floor = compiled.scenario().building().floors().stream()
                .filter(f -> f.id().equals(polygon.get(0).floorId())).findFirst().orElse(null);
            if (floor == null) return false;
            // The target's height must be within roomHeight of the floor level, anchorY plus baseY
            // plus one.
            if (Math.abs(target.m_20186_() - (compiled.anchorY() + floor.baseY() + 1)) > floor.roomHeight()) return false;
            // World coordinates are converted into map cell units: anchor X 100, cell size 2 and
            // entity X 107 give 3.5.
            double x = (target.m_20185_() - compiled.anchorX()) / compiled.scenario().map().cellSizeBlocks();
            double z = (target.m_20189_() - compiled.anchorZ()) / compiled.scenario().map().cellSizeBlocks();
            boolean inside = false;
            for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
                double xi = polygon.get(i).x(), zi = polygon.get(i).z();
                double xj = polygon.get(j).x(), zj = polygon.get(j).z();
                // Even-odd ray test: each polygon edge crossed by a ray running toward +x from the
                // point toggles inside, so an odd count means inside.
                if (((zi > z) != (zj > z)) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) inside = !inside;
            }
            return inside;
        }

        /**
         * Runs once per session. The result line goes to LAST_RESULTS under the class lock because
         * it can be reached from tick, which runs outside that lock.
         */
        private void finish(String reason, TacticalPlaybookScenario.CriterionOutcome outcome) {
            if (finished) return;
            finished = true;
            lastEvent = outcome.name().toLowerCase() + ": " + reason;
            synchronized (TacticalPlaybookTrainingRuntime.class) {
                LAST_RESULTS.put(level.m_46472_().m_135782_().toString(), compiled.scenario().metadata().id() + " " + lastEvent);
            }
            ApexCoreMod.LOGGER.info("[Tactical Playbook] {} finished {}", compiled.scenario().metadata().id(), lastEvent);
            // Only SUCCESS and FAILURE outcomes update doctrine data, recorded against the
            // preferred advisory option.
            if (outcome == TacticalPlaybookScenario.CriterionOutcome.SUCCESS
                || outcome == TacticalPlaybookScenario.CriterionOutcome.FAILURE) {
                TacticalDoctrineSavedData.get(level.m_7654_()).record(doctrineContext(),
                    compiled.scenario().advisory().preferredOption(),
                    outcome == TacticalPlaybookScenario.CriterionOutcome.SUCCESS);
            }
            cleanup();
        }

        /**
         * A sniper nest takes precedence over a defensible room; with neither, the context is the
         * empty string.
         */
        private String doctrineContext() {
            if (compiled.scenario().places().stream()
                .anyMatch(place -> place.type() == TacticalPlaceType.SNIPER_NEST)) {
                return "SNIPER_STRONGPOINT";
            }
            if (compiled.scenario().places().stream()
                .anyMatch(place -> place.type() == TacticalPlaceType.DEFENSIBLE_ROOM)) {
                return "RECOVERY_STRONGPOINT";
            }
            return "";
        }

        /**
         * Each entity's isolation runtime and marks are cleared and it is unassigned before being
         * removed, and the entity map is emptied. Order state for both teams is cleared before the
         * teams are removed.
         */
        private void cleanup() {
            for (LivingEntity entity : entities.values()) {
                TrainingIsolation.clearParticipantRuntime(entity.m_20148_());
                TrainingIsolation.clearParticipantMarks(entity);
                TeamManager.unassign(entity);
                entity.m_146870_();
            }
            entities.clear();
            // As the arenas do: a directive's leftovers (suppression stands, orders) go with the teams.
            TeamOrders.clearRuntimeState(teamId);
            TeamOrders.clearRuntimeState(enemyTeamId);
            TeamManager.removeEmptyTeam(teamId);
            TeamManager.removeEmptyTeam(enemyTeamId);
        }

        private String status() {
            // Elapsed game time divided by 20 gives whole seconds.
            long seconds = (level.m_46467_() - started) / 20L;
            long complete = routes.values().stream().filter(route -> route.complete).count();
            return compiled.scenario().metadata().id() + " running=" + seconds + "s routes=" + complete +
                "/" + routes.size() + " event=" + lastEvent + " navRegion=" + build.navRegionId();
        }
    }

    /**
     * Walks one Mob through a route's waypoints in order, marking the route complete at the last
     * one or failed when it stalls.
     */
    private static final class RouteState {
        private final Mob mob;
        private final TacticalPlaybookScenario.Route route;
        private final List<TacticalPlaybookCompiler.WorldPoint> points;
        private int waypoint;
        private int repathCooldown;
        private int stalledTicks;
        /**
         * Smallest squared 3D distance to the current waypoint seen so far; reset for each new
         * waypoint.
         */
        private double bestDistance = Double.POSITIVE_INFINITY;
        private boolean complete;
        private boolean failed;

        private RouteState(Mob mob, TacticalPlaybookScenario.Route route, List<TacticalPlaybookCompiler.WorldPoint> points) {
            this.mob = mob;
            this.route = route;
            this.points = points;
        }

        /**
         * Dead mobs are skipped without counting as stalled, and an empty waypoint list completes
         * on the first call.
         */
        private void tick() {
            if (complete || !mob.m_6084_()) return;
            if (waypoint >= points.size()) {
                complete = true;
                mob.m_21573_().m_26573_();
                return;
            }
            TacticalPlaybookCompiler.WorldPoint point = points.get(waypoint);
            // Arrival radius is half the corridor width but at least 0.75; a width of 4 allows 2
            // blocks horizontally, and the height difference must also be within 1.75.
            double radius = Math.max(0.75, route.corridorWidth() * 0.5);
            double horizontal = square(mob.m_20185_() - point.x()) + square(mob.m_20189_() - point.z());
            double distance = horizontal + square(mob.m_20186_() - point.y());
            // Progress means beating the best squared distance by more than 0.25, so small jitter
            // still counts toward the stall limit.
            if (distance + 0.25 < bestDistance) {
                bestDistance = distance;
                stalledTicks = 0;
            } else if (++stalledTicks > 200) { // Twenty seconds without net progress.
                failed = true;
                mob.m_21573_().m_26573_();
                return;
            }
            // Reaching a waypoint resets the stall tracking and forces a repath on the next call.
            if (horizontal <= radius * radius && Math.abs(mob.m_20186_() - point.y()) <= 1.75) {
                waypoint++;
                repathCooldown = 0;
                stalledTicks = 0;
                bestDistance = Double.POSITIVE_INFINITY;
                if (waypoint >= points.size()) {
                    complete = true;
                    mob.m_21573_().m_26573_();
                }
                return;
            }
            // Repaths every 20 session ticks or whenever navigation has finished; the decrement
            // always runs first.
            if (repathCooldown-- <= 0 || mob.m_21573_().m_26571_()) {
                Path path = mob.m_21573_().m_7864_(BlockPos.m_274561_(point.x(), point.y(), point.z()), 0);
                // Without a path, the mob's move control is steered straight at the point instead.
                if (path != null) mob.m_21573_().m_26536_(path, 1.1);
                else mob.m_21566_().m_6849_(point.x(), point.y(), point.z(), 1.0);
                repathCooldown = 20;
            }
        }

        private static double square(double n) { return n * n; }
    }

    /**
     * navRegionId comes from the materializer build even when start fails; actorCount is 0 on
     * failure.
     */
    public record StartResult(boolean success, String message, UUID navRegionId, int actorCount) {}
}
