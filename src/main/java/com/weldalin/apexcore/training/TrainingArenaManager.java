/*
 * Builds a grid of combat training arenas from structure templates and then drives each active
 * arena, once per server tick, through a cycle of states: spawn two temporary teams, warm up,
 * fight, record the episode, clean up and repeat. All state lives in static collections shared by
 * every method, and most public entry points synchronize on the class. The expected order is
 * buildArenas first, then start, then repeated tick calls; stop, reset, clearRuntimeState and
 * restoreFromTag each reset that shared state to a different degree. Each finished episode decays
 * the exploration epsilon. During an evaluation batch, the episodes are tallied into a
 * challenger-versus-champion verdict that is shown on a boss bar and sent to chat. A group of
 * spawn-finding helpers probes the structure and the grass ring that buildArenaPartition lays
 * around it.
 */
package com.weldalin.apexcore.training;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.integration.BatteryShieldIntegration;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamPingManager;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class TrainingArenaManager {

  /**
   * Passed to TrainingRuntimeReadiness.blocker together with the two capability flags, so the
   * start check can report this text when participant lifecycle support is off.
   */
  private static final String PARTICIPANT_LIFECYCLE_BLOCKER =
      "Training runtime build is ready, but participant lifecycle capability is disabled.";
  private static final String SAME_ARENA_ISOLATION_BLOCKER =
      "Training runtime build is ready, but same-arena isolation capability is disabled.";
  /**
   * Supplies only the fallback entity type ids for both sides. resolveTrainingParticipantType
   * first prefers any registered type carrying the gunner tag and uses these ids only when no
   * tagged type exists.
   */
  private static final TrainingEncounterPreset DEFAULT_ENCOUNTER =
      TrainingEncounterPreset.PILLAGER_GUNNER_VS_PILLAGER_GUNNER;
  /**
   * How far the walls and floor ring reach beyond the structure bounds on X and Z. buildArenas
   * also adds it to each cell origin, so one arena's ring starts exactly at its cell corner. Half
   * of it (4 blocks) widens the random and full-scan spawn searches.
   */
  private static final int ARENA_PARTITION_MARGIN = 8;
  /**
   * How many blocks the partition walls rise above the structure's top Y, clamped to the level's
   * height limit in buildArenaPartition.
   */
  private static final int ARENA_PARTITION_HEIGHT = 12;

  /**
   * Set on the first initTaczGunReflection call. After that, the result is taken from whether the
   * cached methods below are non-null, so a failed lookup is never retried until the class
   * reloads.
   */
  private static boolean taczGunReflectionInitTried;
  private static Class<?> taczIGunClass;
  private static java.lang.reflect.Method taczGunItemGetGunId;
  private static java.lang.reflect.Method taczGunItemSetGunId;
  private static java.lang.reflect.Method taczTimelessApiGetCommonGunIndex;
  private static java.lang.reflect.Method taczTimelessApiGetAllCommonGunIndex;
  private static java.lang.reflect.Method taczGunItemBuilderCreate;
  private static java.lang.reflect.Method taczGunItemBuilderSetId;
  private static java.lang.reflect.Method taczGunItemBuilderSetAmmoCount;
  private static java.lang.reflect.Method taczGunItemBuilderBuild;

  /**
   * All state and behaviour is static.
   */
  private TrainingArenaManager() {}

  /**
   * Template size as read during buildArenas, kept so the grid can be laid out from the largest
   * dimensions before any block is placed.
   */
  private record ResolvedArenaTemplate(
      TrainingScenarioDefinition scenario,
      StructureTemplate template,
      int sizeX,
      int sizeY,
      int sizeZ,
      int cellWidth,
      int cellDepth) {}

  /**
   * Read-only snapshot for status output. queuedEpisodeCount is the number of stored completed
   * episodes, not the number still waiting for epsilon decay.
   */
  public record TrainingStatus(boolean enabled, boolean started, int builtArenaCount,
      int validArenaCount, int invalidArenaCount, int activeArenaCount, int queuedEpisodeCount,
      double trainingEpsilon) {}

  public record EvaluationRoster(boolean started, int activeArenaCount, int queuedEpisodeCount,
      double trainingEpsilon, ArenaEpisodeRecord lastEpisode, String evaluationNote,
      String nextAction, String evaluationTarget) {}

  public record EvaluationPlan(String mode, String challenger, String champion, String reason) {}

  public record EvaluationMatch(String mode, String challenger, String champion, String note) {}

  public record EvaluationSchedule(boolean ready, String status, EvaluationMatch match) {}

  public record EvaluationAssignment(EvaluationMatch match, UUID arenaId, String scenarioId,
      String arenaState, String note) {}

  /**
   * One finished fight. winningSide holds "A", "B" or "none" from resolveWinningSide. The ticks
   * are game times, and the participant counts are set sizes taken when the record was built.
   */
  public record ArenaEpisodeRecord(UUID arenaId, String scenarioId, String result,
      String winningSide, long startTick, long endTick, int participantsA, int participantsB) {}

  /**
   * Insertion-ordered so that start, restore, evaluation selection and hub placement all walk
   * arenas in build order. Keys are the arena ids, and replacing an arena under the same id keeps
   * its original position.
   */
  private static final LinkedHashMap<UUID, TrainingArenaInstance> BUILT_ARENAS = new LinkedHashMap<>();
  private static final LinkedHashSet<net.minecraft.world.level.ChunkPos> ACTIVE_ARENA_CHUNKS =
      new LinkedHashSet<>();
  /**
   * The arenas that tick advances. start, returnToRotation and restoreFromTag stop adding once the
   * size reaches trainingMaxActiveArenas, while beginEvaluationCycle adds every idle arena it
   * selects.
   */
  private static final LinkedHashSet<UUID> ACTIVE_ARENA_IDS = new LinkedHashSet<>();
  private static final org.apache.logging.log4j.Logger LOGGER =
      org.apache.logging.log4j.LogManager.getLogger("TrainingArena");
  /**
   * Appended by recordCompletedEpisode and cleared by build, reset, clearRuntimeState and restore.
   * Evaluation batches index into it by position, so the order of episodes matters.
   */
  private static final java.util.ArrayDeque<ArenaEpisodeRecord> COMPLETED_EPISODES =
      new java.util.ArrayDeque<>();
  /**
   * Episodes whose epsilon decay has not yet been applied. recordCompletedEpisode increments it
   * and drainEpisodeQueue spends it at a configured number per tick.
   */
  private static int pendingEpisodeRewardApplications;
  /**
   * Chunk sets per arena id, filled for valid arenas on build and restore and for every arena on
   * reset. Actual chunk tickets are added by forceLoadArenaChunks from the arena bounds, not from
   * this map.
   */
  private static final Map<UUID, Set<net.minecraft.world.level.ChunkPos>> FORCED_CHUNKS =
      new LinkedHashMap<>();
  /**
   * Created lazily by updateEvaluationBossBars and discarded by clearEvaluationBossBars whenever
   * there is no evaluation text to show.
   */
  private static net.minecraft.server.level.ServerBossEvent EVALUATION_BOSS_BAR;
  private static String EVALUATION_BOSS_BAR_TEXT;
  /**
   * Temporary team ids start at one million. Each arena preparation takes two, and restore never
   * sets the counter below the starting value.
   */
  private static final java.util.concurrent.atomic.AtomicInteger NEXT_TEMP_TEAM_ID =
      new java.util.concurrent.atomic.AtomicInteger(1_000_000);
  /**
   * Runs the delayed post-spawn health checks off the server thread. Each task sleeps, then hands
   * its entity lookup back to the server executor so the world is only read on that thread.
   */
  private static final java.util.concurrent.ExecutorService EXECUTOR_SERVICE =
      java.util.concurrent.Executors.newCachedThreadPool();

  private static boolean started;
  /**
   * Exploration rate: set to the configured start value on build, reset, clear or restore, then
   * multiplied by the decay factor once per drained episode down to the configured minimum.
   */
  private static double trainingEpsilon = 1.0D;
  /**
   * The three batch fields work together: the start index marks where the batch's episodes begin
   * in COMPLETED_EPISODES, and the arena count is how many episodes must follow it before a
   * verdict is produced.
   */
  private static boolean evaluationBatchActive;
  private static int evaluationBatchEpisodeStartIndex;
  private static int evaluationBatchArenaCount;
  private static String lastEvaluationVerdict;
  private static String lastBuildError;
  private static String lastRuntimeError;
  private static final int SPAWN_PROBE_DEPTH = 4;
  /**
   * Extra vertical slack in blocks: findRandomSpawnInArena widens its Y range by this on both
   * ends, and findValidSpawnColumn adds it plus 2 above the requested maximum.
   */
  private static final int SPAWN_PROBE_INWARD_MARGIN = 2;

  public static synchronized String getLastBuildError() {
    return lastBuildError;
  }

  public static synchronized String getLastRuntimeError() {
    return lastRuntimeError;
  }

  /**
   * Returns the first reason start cannot proceed, or null. Invalid arenas are skipped entirely,
   * but any valid arena lacking build metadata blocks start. With arenas [invalid, valid with
   * metadata], the result falls through to the runtime capability check.
   */
  public static synchronized String getStartReadinessBlocker() {
    if (BUILT_ARENAS.isEmpty()) {
      return "Build arenas first with /tmtrain build.";
    }
    boolean hasValidArena = false;
    // The loop does not stop at the first valid arena, so every valid arena is checked for
    // metadata.
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (!arena.isValid()) {
        continue;
      }
      hasValidArena = true;
      if (!arena.hasBuildMetadata()) {
        return "Training runtime build is incomplete. Re-run /tmtrain build.";
      }
    }
    if (!hasValidArena) {
      return "No valid training arenas are available. Check /tmtrain status.";
    }
    // Last gate: the runtime capability flags. Its message, if any, is returned as is.
    String runtimeBlocker = TrainingRuntimeReadiness.blocker(
        isParticipantLifecycleImplemented(),
        isSameArenaIsolationImplemented(),
        PARTICIPANT_LIFECYCLE_BLOCKER,
        SAME_ARENA_ISOLATION_BLOCKER);
    if (runtimeBlocker != null) {
      return runtimeBlocker;
    }
    return null;
  }

  /**
   * Counts validity by walking every built arena on each call; the remaining fields are read
   * directly from the shared state.
   */
  public static synchronized TrainingStatus getStatus() {
    int validArenaCount = 0;
    int invalidArenaCount = 0;
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (arena.isValid()) {
        validArenaCount += 1;
      } else {
        invalidArenaCount += 1;
      }
    }

    return new TrainingStatus(
        safeTrainingRuntimeEnabled(),
        started,
        BUILT_ARENAS.size(),
        validArenaCount,
        invalidArenaCount,
        ACTIVE_ARENA_IDS.size(),
        COMPLETED_EPISODES.size(),
        trainingEpsilon);
  }

  /**
   * Discards all previous arenas and episodes, resolves every scenario's template, places each
   * structure in a grid cell, derives two spawns, and builds walls and a floor ring. Returns how
   * many arenas came out valid. Arenas that fail placement or spawn derivation are still stored,
   * marked invalid with their error.
   */
  public static synchronized int buildArenas(ServerLevel level, BlockPos origin) {
    if (level == null) {
      return 0;
    }

    lastBuildError = null;
    MinecraftServer server = level.m_7654_();
    // Participants and chunk tickets of the old arenas are released before the maps are cleared;
    // once cleared, their ids and bounds would be lost.
    if (server != null) {
      for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
        resetArenaRuntimeState(server, arena);
      }
    }

    BUILT_ARENAS.clear();
    ACTIVE_ARENA_IDS.clear();
    FORCED_CHUNKS.clear();
    // Every piece of runtime state is returned to its initial value here, so a rebuild also stops
    // training and drops any evaluation in progress.
    clearEvaluationBossBars();
    COMPLETED_EPISODES.clear();
    NEXT_TEMP_TEAM_ID.set(1_000_000);
    started = false;
    trainingEpsilon = defaultTrainingEpsilonStart();
    evaluationBatchActive = false;
    evaluationBatchEpisodeStartIndex = 0;
    evaluationBatchArenaCount = 0;
    lastEvaluationVerdict = null;

    List<TrainingScenarioDefinition> scenarios = new ArrayList<>(TrainingScenarioCatalog.all());
    StructureTemplateManager templateManager = level.m_7654_() != null
        ? level.m_7654_().m_236738_()
        : null;
    // Without the template manager no scenario can be resolved, so the build stops with no arenas.
    // The collections were already cleared above, so the previous arenas are gone in this case
    // too.
    if (templateManager == null) {
      lastBuildError = "Structure template manager is unavailable.";
      return 0;
    }
    // At least 16 even when the configured grid spacing is smaller. It only feeds the record's
    // cell fields; the grid below uses its own spacing.
    int configuredPadding = Math.max(16, TeamConfig.COMMON.trainingArenaGridSpacing.get());
    List<ResolvedArenaTemplate> resolvedTemplates = new ArrayList<>();
    // A missing or zero-sized template skips only that scenario. lastBuildError keeps the most
    // recent such message, and later failures overwrite earlier ones.
    for (TrainingScenarioDefinition scenario : scenarios) {
      var template = resolveTemplate(templateManager, scenario.structureId());
      if (template == null) {
        lastBuildError = "Missing training structure template: " + scenario.structureId();
        continue;
      }

      var size = template.m_163801_();
      if (size == null || size.m_123341_() <= 0 || size.m_123342_() <= 0 || size.m_123343_() <= 0) {
        lastBuildError = "Invalid training structure size: " + scenario.structureId();
        continue;
      }

      resolvedTemplates.add(new ResolvedArenaTemplate(
          scenario,
          template,
          size.m_123341_(),
          size.m_123342_(),
          size.m_123343_(),
          size.m_123341_() + configuredPadding,
          size.m_123343_() + configuredPadding));
    }

    // Each grid layer is 8 by 8 chunks (128 blocks square). Cells are sized from the largest
    // template plus one chunk, so every scenario gets the same cell. Example: a largest size of
    // 40x20x40 gives 56-block cells, 2 cells per row, 2 per column, 4 per layer, and layers 36
    // blocks apart.
    final int CHUNK_SIZE = 16;
    final int GRID_WIDTH = 8;
    final int GRID_DEPTH = 8;
    final int GRID_WIDTH_BLOCKS = GRID_WIDTH * CHUNK_SIZE;
    final int GRID_DEPTH_BLOCKS = GRID_DEPTH * CHUNK_SIZE;
    
    int maxSizeX = resolvedTemplates.stream().mapToInt(r -> r.sizeX()).max().orElse(128);
    int maxSizeZ = resolvedTemplates.stream().mapToInt(r -> r.sizeZ()).max().orElse(128);
    int maxSizeY = resolvedTemplates.stream().mapToInt(r -> r.sizeY()).max().orElse(128);
    int cellWidth = maxSizeX + CHUNK_SIZE;
    int cellDepth = maxSizeZ + CHUNK_SIZE;
    // A template wider than 112 blocks makes cellWidth exceed 128. The division then gives 0, and
    // the max keeps one arena per row rather than dividing by zero below.
    int arenasPerRow = Math.max(1, GRID_WIDTH_BLOCKS / cellWidth);
    int arenasPerCol = Math.max(1, GRID_DEPTH_BLOCKS / cellDepth);
    int arenasPerLayer = arenasPerRow * arenasPerCol;
    int verticalSpacing = maxSizeY + CHUNK_SIZE;

    int validArenaCount = 0;
    for (int i = 0; i < resolvedTemplates.size(); i++) {
      ResolvedArenaTemplate resolved = resolvedTemplates.get(i);
      TrainingScenarioDefinition scenario = resolved.scenario();
      
      // Row-major placement within a layer and then upward. Example with 4 per layer and 2 per
      // row: index 5 goes to layer 1, indexInLayer 1, gridX 1, gridZ 0.
      int layer = i / arenasPerLayer;
      int indexInLayer = i % arenasPerLayer;
      int gridX = indexInLayer % arenasPerRow;
      int gridZ = indexInLayer / arenasPerRow;
      
      // The margin offset leaves room for the wall ring. For the widest template, the ring's far
      // wall ends at cell start plus maxSizeX+15, and the next cell's near wall starts at plus
      // maxSizeX+16, so neighbouring rings touch without overlapping.
      int cellOriginX = origin.m_123341_() + gridX * cellWidth + ARENA_PARTITION_MARGIN;
      int cellOriginZ = origin.m_123343_() + gridZ * cellDepth + ARENA_PARTITION_MARGIN;
      int cellOriginY = origin.m_123342_() + layer * verticalSpacing;
      
      BlockPos placementOrigin = new BlockPos(cellOriginX, cellOriginY, cellOriginZ);
      BlockPos boundsMin = placementOrigin;
      BlockPos boundsMax = placementOrigin.m_7918_(resolved.sizeX() - 1, resolved.sizeY() - 1, resolved.sizeZ() - 1);
      // Size offsets are non-negative here, so min and max leave the pair unchanged; they keep
      // boundsMin ≤ boundsMax per axis regardless.
      BlockPos normalizedMin = min(boundsMin, boundsMax);
      BlockPos normalizedMax = max(boundsMin, boundsMax);
      
      Set<net.minecraft.world.level.ChunkPos> coveredChunks = computeCoveredChunks(normalizedMin, normalizedMax);
      // Created first without spawns so that a failed build can still be stored under a stable id,
      // with its error attached.
      TrainingArenaInstance arena = new TrainingArenaInstance(
          UUID.randomUUID(),
          scenario,
          placementOrigin,
          level.m_46472_(),
          normalizedMin,
          normalizedMax,
          null,
          null,
          coveredChunks);

      // A failed placement is stored as invalid and gets no forced-chunk entry, so the arena
      // appears in status output with its error but never runs.
      if (!placeStructure(level, resolved.template(), placementOrigin, normalizedMin, normalizedMax)) {
        lastBuildError = "Failed to place training structure: " + scenario.structureId();
        LOGGER.error("[TrainingArena] BUILD FAILED for arena at {}: {}", placementOrigin, lastBuildError);
        arena.setValid(false);
        arena.setBuildError(lastBuildError);
        BUILT_ARENAS.put(arena.arenaId(), arena);
        continue;
      }

      // Side A searches from the negative end of the long axis and side B from the positive end,
      // which places the two teams apart.
      BlockPos spawnPosA = findDerivedSpawn(level, normalizedMin, normalizedMax, true);
      BlockPos spawnPosB = findDerivedSpawn(level, normalizedMin, normalizedMax, false);

      if (spawnPosA == null || spawnPosB == null) {
        lastBuildError = "Failed to derive training spawn positions for structure: "
            + scenario.structureId();
        LOGGER.error("[TrainingArena] SPAWN DERIVATION FAILED for arena {}: {}", arena.arenaId(), lastBuildError);
        arena.setValid(false);
        arena.setBuildError(lastBuildError);
        BUILT_ARENAS.put(arena.arenaId(), arena);
        continue;
      }

      // The log prints the square root of this value as the distance in blocks, so the 256
      // threshold corresponds to spawns closer than 16 blocks. Such arenas are only warned about;
      // they stay valid.
      double spawnDistance = spawnPosA.m_203198_(
          spawnPosB.m_123341_() + 0.5D,
          spawnPosB.m_123342_() + 0.5D,
          spawnPosB.m_123343_() + 0.5D);
      if (spawnDistance < 256.0D) {
        LOGGER.warn(
            "[TrainingArena] Arena {} has spawns too close ({} blocks). Mobs may immediately engage in TACZ combat.",
            arena.arenaId(),
            String.format("%.1f", Math.sqrt(spawnDistance)));
      }

      // Walls and the floor ring are laid only for arenas that obtained both spawns.
      buildArenaPartition(level, normalizedMin, normalizedMax);

      // A new instance is built with the same id so that the stored arena carries its spawns. The
      // put below replaces nothing else, because failed branches already continued.
      arena = new TrainingArenaInstance(
          arena.arenaId(),
          scenario,
          placementOrigin,
          level.m_46472_(),
          normalizedMin,
          normalizedMax,
          spawnPosA,
          spawnPosB,
          coveredChunks);
      BUILT_ARENAS.put(arena.arenaId(), arena);
      FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(coveredChunks));
      validArenaCount += 1;
    }

    LOGGER.info("[TrainingArena] Built {} arenas from {} scenarios", validArenaCount, scenarios.size());

    // The hub goes beside the arena whose top Y is highest. The comparison is strict, so on a tie
    // the first arena in build order wins.
    if (validArenaCount > 0 && !BUILT_ARENAS.isEmpty()) {
      BlockPos tallestMin = null;
      BlockPos tallestMax = null;
      int maxTopY = Integer.MIN_VALUE;
      for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
        if (arena.isValid() && arena.boundsMin() != null && arena.boundsMax() != null) {
          int arenaTopY = Math.max(arena.boundsMin().m_123342_(), arena.boundsMax().m_123342_());
          if (arenaTopY > maxTopY) {
            maxTopY = arenaTopY;
            tallestMin = arena.boundsMin();
            tallestMax = arena.boundsMax();
          }
        }
      }
      if (tallestMin != null && tallestMax != null) {
        TrainingHubManager.setHubPositionNearArena(tallestMin, tallestMax);
      }
    }

    return validArenaCount;
  }

  /**
   * Refuses if already started, if nothing is built or if any readiness blocker exists. It then
   * marks up to the configured maximum of valid, built arenas as PREPARING so the next tick spawns
   * their teams. Returns true only if at least one arena was activated.
   */
  public static synchronized boolean start(ServerLevel level) {
    if (level == null || BUILT_ARENAS.isEmpty() || started) {
      return false;
    }
    if (getStartReadinessBlocker() != null) {
      return false;
    }

    started = true;
    ACTIVE_ARENA_IDS.clear();
    int maxActive = defaultTrainingMaxActiveArenas();
    int skippedInvalid = 0;
    int skippedNoMetadata = 0;
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (!arena.isValid()) {
        skippedInvalid += 1;
        continue;
      }
      if (!arena.hasBuildMetadata()) {
        skippedNoMetadata += 1;
        continue;
      }
      // Invalid and metadata-less arenas are counted before the cap check, so the skip counts in
      // the log only cover arenas reached before the cap was hit.
      if (ACTIVE_ARENA_IDS.size() >= maxActive) {
        break;
      }
      arena.setState(TrainingArenaInstance.State.PREPARING);
      ACTIVE_ARENA_IDS.add(arena.arenaId());
    }
    LOGGER.info("[TrainingArena] Activated {} arenas (skipped invalid: {}, no metadata: {})",
        ACTIVE_ARENA_IDS.size(), skippedInvalid, skippedNoMetadata);
    return !ACTIVE_ARENA_IDS.isEmpty();
  }

  /**
   * Returns false only when already idle. Otherwise every built arena, not just the active ones,
   * is returned to BUILT: participants are removed and chunk tickets are released. Episodes and
   * epsilon are kept.
   */
  public static synchronized boolean stop() {
    if (!started && ACTIVE_ARENA_IDS.isEmpty()) {
      return false;
    }

    started = false;
    ACTIVE_ARENA_IDS.clear();
    // May be null when no server is running. resetArenaRuntimeState then still clears team state
    // and flags but cannot reach entities or chunk tickets.
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      resetArenaRuntimeState(server, arena);
    }
    FORCED_CHUNKS.clear();
    return true;
  }

  /**
   * Like stop, but also drops recorded episodes and pending decays and restores the starting
   * epsilon, while keeping the built arenas. FORCED_CHUNKS is refilled for every arena, including
   * invalid ones.
   */
  public static synchronized boolean reset() {
    if (BUILT_ARENAS.isEmpty()) {
      return false;
    }

    started = false;
    ACTIVE_ARENA_IDS.clear();
    COMPLETED_EPISODES.clear();
    pendingEpisodeRewardApplications = 0;
    FORCED_CHUNKS.clear();
    trainingEpsilon = defaultTrainingEpsilonStart();
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      resetArenaRuntimeState(server, arena);
      FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(arena.coveredChunks()));
    }
    return true;
  }

  /**
   * One pass of the arena state machine. PREPARING spawns teams and moves to WARMUP. WARMUP waits
   * 60 ticks while seeding targets. RUNNING ends on timeout, all dead or all downed. COLLECTING
   * moves to RESETTING, and RESETTING cleans up and returns to PREPARING. Global bookkeeping
   * follows the loop.
   */
  public static synchronized void tick(MinecraftServer server) {
    if (server == null) {
      return;
    }
    if (!started && ACTIVE_ARENA_IDS.isEmpty()) {
      return;
    }

    // Iterates a copy, because arenas reserved for a player are removed from the live set inside
    // the loop.
    for (UUID arenaId : List.copyOf(ACTIVE_ARENA_IDS)) {
      TrainingArenaInstance arena = BUILT_ARENAS.get(arenaId);
      if (arena == null) {
        continue;
      }

      arena.tick();
      if (arena.state() == TrainingArenaInstance.State.PREPARING) {
        // An arena reserved for a queued player leaves the rotation before new mobs spawn, unless
        // an evaluation also holds it.
        if (arena.isReservedForPlayer() && !arena.isReservedForEvaluation()) {
          arena.setState(TrainingArenaInstance.State.BUILT);
          ACTIVE_ARENA_IDS.remove(arenaId);
          continue;
        }
        // A failed spawn sends the arena to RESETTING, so the next tick cleans up and the one
        // after retries preparation.
        if (!prepareArenaParticipants(server, arena)) {
          arena.setState(TrainingArenaInstance.State.RESETTING);
          continue;
        }
        arena.setState(TrainingArenaInstance.State.WARMUP);
        continue;
      }

      if (arena.state() == TrainingArenaInstance.State.WARMUP) {
        // 60 ticks of warmup. When RUNNING begins, the current game time is saved as the episode
        // start, and a seeding deadline 200 ticks later limits how long seedArenaCombat keeps
        // forcing targets.
        if (arena.tickInState() >= 60L) {
          arena.setState(TrainingArenaInstance.State.RUNNING);
          try {
            var arenaLevel = server.m_129880_(arena.dimension());
            long now = arenaLevel != null ? arenaLevel.m_46467_() : 0L;
            arena.setEpisodeStartGameTime(now);
            arena.setSeedingDeadlineGameTime(now + 200L);
          } catch (Throwable ignored) {
          }
        } else {
          seedArenaCombat(server, arena);
        }
        continue;
      }

      // The end checks run in this order, so an arena that both timed out and lost every
      // participant on the same tick is recorded as "timeout".
      if (arena.state() == TrainingArenaInstance.State.RUNNING
          && arena.tickInState() >= arena.scenario().timeoutTicks()) {
        arena.setState(TrainingArenaInstance.State.COLLECTING);
        recordCompletedEpisode(buildEpisodeRecord(server, arena, "timeout",
            determineWinningSide(server, arena)));
        continue;
      }

      // Missing entities count as dead in areAllParticipantsDead, so participants despawned or
      // removed elsewhere also end the episode here.
      if (arena.state() == TrainingArenaInstance.State.RUNNING && areAllParticipantsDead(server, arena)) {
        arena.setState(TrainingArenaInstance.State.COLLECTING);
        recordCompletedEpisode(buildEpisodeRecord(server, arena, "all_dead",
            determineWinningSide(server, arena)));
        continue;
      }

      if (arena.state() == TrainingArenaInstance.State.RUNNING && areAllParticipantsDowned(server, arena)) {
        arena.setState(TrainingArenaInstance.State.COLLECTING);
        recordCompletedEpisode(buildEpisodeRecord(server, arena, "all_downed",
            determineWinningSide(server, arena)));
        continue;
      }

      // Reached only while still RUNNING with no end condition met; targets are re-seeded until
      // the deadline passes.
      if (arena.state() == TrainingArenaInstance.State.RUNNING) {
        seedArenaCombat(server, arena);
      }

      if (arena.state() == TrainingArenaInstance.State.COLLECTING) {
        // The reservation is taken now, but the arena only leaves rotation in RESETTING, after its
        // mobs have been cleaned up.
        if (PlayerArenaManager.hasQueuedPlayers()) {
          arena.setReservedForPlayer(true);
        }
        arena.setState(TrainingArenaInstance.State.RESETTING);
        continue;
      }

      // Cleanup runs before the reservation check, so an arena handed to a player is already empty
      // when it reaches BUILT.
      if (arena.state() == TrainingArenaInstance.State.RESETTING) {
        cleanupArenaParticipants(server, arena);
        if (arena.isReservedForPlayer() && !arena.isReservedForEvaluation()) {
          arena.setState(TrainingArenaInstance.State.BUILT);
          ACTIVE_ARENA_IDS.remove(arenaId);
          continue;
        }
        arena.setState(TrainingArenaInstance.State.PREPARING);
      }
    }

    // Runs after all arenas advance, so episodes recorded this tick are already counted when
    // epsilon decays and when the evaluation batch is checked.
    drainEpisodeQueue();
    maybeRunQueuedEvaluation(server);
    maybeFinalizeEvaluationBatch(server);
    updateEvaluationBossBars(server);
  }

  /**
   * While training runs, a free arena rejoins the rotation as start() adds it, up to the active
   * limit. False when it stays out.
   */
  public static synchronized boolean returnToRotation(TrainingArenaInstance arena) {
    if (!started || ACTIVE_ARENA_IDS.size() >= defaultTrainingMaxActiveArenas()) {
      return false;
    }
    arena.setReservedForPlayer(false);
    arena.setState(TrainingArenaInstance.State.PREPARING);
    // Returns false when the id was already in the active set, although the arena's reservation
    // and state were changed above.
    return ACTIVE_ARENA_IDS.add(arena.arenaId());
  }

  /**
   * Full teardown used when the whole runtime is discarded: entities and chunk tickets are
   * released while the arenas are still known, and then every collection and counter is emptied.
   */
  public static synchronized void clearRuntimeState() {
    MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
    if (server != null) {
      for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
        resetArenaRuntimeState(server, arena);
      }
    }
    BUILT_ARENAS.clear();
    ACTIVE_ARENA_IDS.clear();
    COMPLETED_EPISODES.clear();
    pendingEpisodeRewardApplications = 0;
    clearEvaluationBossBars();
    FORCED_CHUNKS.clear();
    NEXT_TEMP_TEAM_ID.set(1_000_000);
    started = false;
    trainingEpsilon = defaultTrainingEpsilonStart();
    evaluationBatchActive = false;
    evaluationBatchEpisodeStartIndex = 0;
    lastEvaluationVerdict = null;
    lastBuildError = null;
  }

  /**
   * Monotonic ids from the atomic counter. Each call consumes one, and prepare methods take two
   * per arena.
   */
  public static synchronized int allocateTemporaryTeamId() {
    return NEXT_TEMP_TEAM_ID.getAndIncrement();
  }

  public static synchronized double getTrainingEpsilon() {
    return trainingEpsilon;
  }

  /**
   * Maps an entity to its arena through the arena id that TrainingIsolation stored on it. Returns
   * null if the entity is unmarked or its arena is no longer built.
   */
  public static synchronized String getScenarioIdForEntity(Entity entity) {
    if (entity == null) {
      return null;
    }
    UUID arenaId = TrainingIsolation.getArenaId(entity);
    if (arenaId == null) {
      return null;
    }
    TrainingArenaInstance arena = BUILT_ARENAS.get(arenaId);
    if (arena != null && arena.scenario() != null) {
      return arena.scenario().scenarioId();
    }
    return null;
  }

  public static synchronized TrainingArenaInstance getArena(UUID arenaId) {
    return arenaId == null ? null : BUILT_ARENAS.get(arenaId);
  }

  /**
   * Returns an immutable copy, so callers cannot change the shared map and their view does not
   * change when arenas are rebuilt.
   */
  public static synchronized Collection<TrainingArenaInstance> getBuiltArenas() {
    return List.copyOf(BUILT_ARENAS.values());
  }

  public static synchronized List<ArenaEpisodeRecord> getCompletedEpisodes() {
    return List.copyOf(COMPLETED_EPISODES);
  }

  /**
   * Picks one of five targets, in priority order: stopped (with "none" when nothing is built),
   * started with no active arenas, active with no episode yet, or active with a last episode.
   * Example: started, two active arenas and three stored episodes gives "promote-or-retain".
   */
  public static synchronized EvaluationRoster getEvaluationRoster() {
    ArenaEpisodeRecord lastEpisode = COMPLETED_EPISODES.peekLast();
    String note;
    String nextAction;
    String evaluationTarget;
    if (!started) {
      note = "Training runtime is stopped.";
      nextAction = BUILT_ARENAS.isEmpty() ? "Build arenas before running evaluation." : "Start the training runtime.";
      evaluationTarget = BUILT_ARENAS.isEmpty() ? "none" : "champion-vs-challenger";
    } else if (ACTIVE_ARENA_IDS.isEmpty()) {
      note = "No active arenas are running right now.";
      nextAction = COMPLETED_EPISODES.isEmpty()
          ? "Wait for arenas to enter RUNNING state."
          : "Review the last episode and keep training.";
      evaluationTarget = COMPLETED_EPISODES.isEmpty() ? "champion-vs-challenger" : "last-episode-review";
    } else if (lastEpisode == null) {
      note = "Training is active, but no episodes have completed yet.";
      nextAction = "Let the current arenas finish a full episode.";
      evaluationTarget = "live-arena";
    } else {
      note = "Last episode result is " + lastEpisode.result() + " with winner " + lastEpisode.winningSide() + ".";
      nextAction = "Use the last episode to decide whether the champion should be promoted.";
      evaluationTarget = "promote-or-retain";
    }

    return new EvaluationRoster(
        started,
        ACTIVE_ARENA_IDS.size(),
        COMPLETED_EPISODES.size(),
        trainingEpsilon,
        lastEpisode,
        note,
        nextAction,
        evaluationTarget);
  }

  /**
   * Maps the roster target to fixed challenger and champion labels. Any target not listed,
   * including "none", becomes a plan with no participants.
   */
  public static synchronized EvaluationPlan getEvaluationPlan() {
    EvaluationRoster roster = getEvaluationRoster();
    String mode = roster.evaluationTarget();
    String challenger;
    String champion;
    String reason;

    if ("champion-vs-challenger".equals(mode)) {
      challenger = "challenger";
      champion = "champion";
      reason = roster.evaluationNote();
    } else if ("promote-or-retain".equals(mode)) {
      challenger = "latest-challenger";
      champion = "current-champion";
      reason = "Use the most recent episode to decide whether the challenger should replace the champion.";
    } else if ("last-episode-review".equals(mode)) {
      challenger = "last-episode";
      champion = "current-runtime";
      reason = "Training is active, so review the last episode before scheduling another challenge.";
    } else if ("live-arena".equals(mode)) {
      challenger = "live-arena";
      champion = "pending-opponent";
      reason = "The current arena is still running, so the next decision should wait for episode completion.";
    } else {
      challenger = "none";
      champion = "none";
      reason = "No evaluation target is currently available.";
    }

    return new EvaluationPlan(mode, challenger, champion, reason);
  }

  /**
   * Adds a note per plan mode. "last-episode-review" falls to the final branch and receives the
   * review note.
   */
  public static synchronized EvaluationMatch getEvaluationMatch() {
    EvaluationPlan plan = getEvaluationPlan();
    String note;
    if ("none".equals(plan.mode())) {
      note = "No match can be scheduled yet.";
    } else if ("champion-vs-challenger".equals(plan.mode())) {
      note = "Schedule the current champion against the current challenger.";
    } else if ("promote-or-retain".equals(plan.mode())) {
      note = "Use the latest challenger to decide whether the champion should be replaced.";
    } else if ("live-arena".equals(plan.mode())) {
      note = "Wait for the live arena to finish before scheduling the next match.";
    } else {
      note = "Review the most recent episode before moving on.";
    }

    return new EvaluationMatch(plan.mode(), plan.challenger(), plan.champion(), note);
  }

  /**
   * Ready only when training is started and the mode is neither "none" nor "live-arena". A stopped
   * runtime reports not ready even when a champion-vs-challenger match is proposed.
   */
  public static synchronized EvaluationSchedule getEvaluationSchedule() {
    EvaluationMatch match = getEvaluationMatch();
    boolean ready;
    String status;

    if (!started) {
      ready = false;
      status = "Training runtime is stopped.";
    } else if ("none".equals(match.mode())) {
      ready = false;
      status = "No evaluation match is currently available.";
    } else if ("live-arena".equals(match.mode())) {
      ready = false;
      status = "Wait for the live arena to finish before scheduling a match.";
    } else {
      ready = true;
      status = "Ready to schedule " + match.challenger() + " vs " + match.champion() + ".";
    }

    return new EvaluationSchedule(ready, status, match);
  }

  /**
   * Picks the first built arena in build order that is valid, has metadata, is not active and has
   * no runtime ownership. Returns a "busy" assignment with no id when none qualifies.
   */
  public static synchronized EvaluationAssignment getEvaluationAssignment() {
    EvaluationMatch match = getEvaluationMatch();
    if ("none".equals(match.mode())) {
      return new EvaluationAssignment(match, null, "none", "idle", "No arena can be assigned yet.");
    }

    TrainingArenaInstance selected = null;
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (arena == null || !arena.isValid() || !arena.hasBuildMetadata()) {
        continue;
      }
      if (ACTIVE_ARENA_IDS.contains(arena.arenaId())) {
        continue;
      }
      if (arena.hasRuntimeOwnership()) {
        continue;
      }
      selected = arena;
      break;
    }

    if (selected == null) {
      return new EvaluationAssignment(match, null, "none", "busy", "No idle evaluation arena is available yet.");
    }

    String note = "Use arena " + selected.arenaId() + " for " + match.challenger()
        + " vs " + match.champion() + ".";
    return new EvaluationAssignment(match, selected.arenaId(),
        selected.scenario() == null ? "unknown" : selected.scenario().scenarioId(),
        selected.state().name().toLowerCase(Locale.ROOT), note);
  }

  /**
   * Turns the selected assignment into a reservation flag on the arena. The arena is not activated
   * or spawned here.
   */
  public static synchronized EvaluationAssignment reserveEvaluationAssignment() {
    EvaluationAssignment assignment = getEvaluationAssignment();
    if (assignment.arenaId() == null) {
      return assignment;
    }

    TrainingArenaInstance arena = BUILT_ARENAS.get(assignment.arenaId());
    if (arena == null) {
      return new EvaluationAssignment(assignment.match(), null, assignment.scenarioId(), "missing",
          "Selected arena no longer exists.");
    }

    // Reserved only if the arena is still idle; otherwise a "busy" result without an arena id is
    // returned.
    if (!arena.hasRuntimeOwnership() && !ACTIVE_ARENA_IDS.contains(arena.arenaId())) {
      arena.setReservedForEvaluation(true);
      return new EvaluationAssignment(assignment.match(), arena.arenaId(), assignment.scenarioId(),
          "reserved", "Reserved arena " + arena.arenaId() + " for evaluation.");
    }

    return new EvaluationAssignment(assignment.match(), null, assignment.scenarioId(), "busy",
        "Selected arena is already busy.");
  }

  /**
   * Starts a batch on every valid idle arena at once. Each is reserved for evaluation and set to
   * PREPARING, and the current episode count is saved as the batch start. Unlike
   * getEvaluationAssignment, arenas already in the active set are not skipped; adding them again
   * has no effect.
   */
  public static synchronized EvaluationAssignment beginEvaluationCycle() {
    EvaluationMatch match = getEvaluationMatch();
    if ("none".equals(match.mode())) {
      return new EvaluationAssignment(match, null, "none", "idle", "No evaluation match is currently available.");
    }

    List<TrainingArenaInstance> selected = new ArrayList<>();
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (arena == null || !arena.isValid() || !arena.hasBuildMetadata()) {
        continue;
      }
      if (arena.hasRuntimeOwnership()) {
        continue;
      }
      selected.add(arena);
    }

    if (selected.isEmpty()) {
      return new EvaluationAssignment(match, null, "none", "busy",
          "No idle evaluation arena is available yet.");
    }

    for (TrainingArenaInstance arena : selected) {
      arena.setReservedForEvaluation(true);
      arena.setState(TrainingArenaInstance.State.PREPARING);
      ACTIVE_ARENA_IDS.add(arena.arenaId());
    }

    TrainingArenaInstance first = selected.get(0);
    String note = "Began evaluation cycle on " + selected.size() + " arenas.";
    evaluationBatchActive = true;
    // Episodes recorded from this index onward belong to the batch. maybeFinalizeEvaluationBatch
    // waits for one per selected arena.
    evaluationBatchEpisodeStartIndex = COMPLETED_EPISODES.size();
    evaluationBatchArenaCount = selected.size();
    lastEvaluationVerdict = null;
    return new EvaluationAssignment(match, first.arenaId(),
        first.scenario() == null ? "unknown" : first.scenario().scenarioId(), "preparing", note);
  }

  /**
   * Returns false unconditionally.
   */
  public static synchronized boolean isEvaluationQueued() {
    return false;
  }

  public static synchronized void queueEvaluationReserve() {
    // No-op.
  }

  public static synchronized void queueEvaluationBegin() {
    // No-op.
  }

  private static synchronized void maybeRunQueuedEvaluation(MinecraftServer server) {
    // No-op.
  }

  /**
   * Finishes a batch once the number of episodes recorded since it began reaches the number of
   * selected arenas. It counts episodes, not distinct arenas. Example: start index 10 with 3
   * arenas finishes once 13 episodes are stored.
   */
  private static synchronized void maybeFinalizeEvaluationBatch(MinecraftServer server) {
    if (!evaluationBatchActive) {
      return;
    }

    List<ArenaEpisodeRecord> episodes = new ArrayList<>(COMPLETED_EPISODES);
    // The start index is clamped into range, because the episode list can shrink (reset or
    // restore) while a batch is still flagged.
    int startIndex = Math.max(0, Math.min(evaluationBatchEpisodeStartIndex, episodes.size()));
    int totalArenaCount = Math.max(0, evaluationBatchArenaCount);
    int completedArenaCount = Math.max(0, episodes.size() - startIndex);
    if (totalArenaCount <= 0) {
      lastEvaluationVerdict = "Evaluation batch finished, but no arenas were selected.";
      evaluationBatchActive = false;
      evaluationBatchArenaCount = 0;
      releaseEvaluationBatchArenas();
      LOGGER.warn("[TrainingArena] {}", lastEvaluationVerdict);
      return;
    }
    if (completedArenaCount < totalArenaCount) {
      return;
    }
    if (startIndex >= episodes.size()) {
      lastEvaluationVerdict = "Evaluation batch finished, but no episodes were recorded.";
      evaluationBatchActive = false;
      evaluationBatchArenaCount = 0;
      releaseEvaluationBatchArenas();
      LOGGER.warn("[TrainingArena] {}", lastEvaluationVerdict);
      return;
    }

    int challengerWins = 0;
    int championWins = 0;
    int draws = 0;
    int total = 0;
    for (int i = startIndex; i < episodes.size(); i++) {
      ArenaEpisodeRecord episode = episodes.get(i);
      if (episode == null) {
        continue;
      }
      total += 1;
      // The first letter decides the side: "A…" counts for the challenger, "B…" for the champion,
      // and "none" or anything else counts as a draw.
      String winner = episode.winningSide() == null ? "none" : episode.winningSide().trim().toLowerCase(Locale.ROOT);
      if (winner.startsWith("a")) {
        challengerWins += 1;
      } else if (winner.startsWith("b")) {
        championWins += 1;
      } else {
        draws += 1;
      }
    }

    // A strict majority of decided episodes picks the better side. Example: challenger 2, champion
    // 1, draws 1 across 4 episodes gives "Challenger better".
    if (challengerWins > championWins) {
      lastEvaluationVerdict = String.format(Locale.ROOT,
          "Challenger better: challenger won %d, champion won %d, draws %d across %d episodes.",
          challengerWins, championWins, draws, total);
    } else if (championWins > challengerWins) {
      lastEvaluationVerdict = String.format(Locale.ROOT,
          "Champion better: champion won %d, challenger won %d, draws %d across %d episodes.",
          championWins, challengerWins, draws, total);
    } else {
      lastEvaluationVerdict = String.format(Locale.ROOT,
          "Tie: challenger won %d, champion won %d, draws %d across %d episodes.",
          challengerWins, championWins, draws, total);
    }
    // Arenas are released before the broadcast, so the batch's arenas return to BUILT on the same
    // tick the verdict appears.
    evaluationBatchActive = false;
    evaluationBatchArenaCount = 0;
    releaseEvaluationBatchArenas();

    LOGGER.info("[TrainingArena] Evaluation batch verdict: {}", lastEvaluationVerdict);
    broadcastEvaluationVerdict(server, lastEvaluationVerdict);
  }

  /**
   * Same tallest-arena selection as at the end of buildArenas, usable without a rebuild. Returns
   * false when no valid arena has bounds.
   */
  public static synchronized boolean recalculateHubPosition() {
    if (BUILT_ARENAS.isEmpty()) {
      return false;
    }
    BlockPos tallestMin = null;
    BlockPos tallestMax = null;
    int maxTopY = Integer.MIN_VALUE;
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (arena.isValid() && arena.boundsMin() != null && arena.boundsMax() != null) {
        int arenaTopY = Math.max(arena.boundsMin().m_123342_(), arena.boundsMax().m_123342_());
        if (arenaTopY > maxTopY) {
          maxTopY = arenaTopY;
          tallestMin = arena.boundsMin();
          tallestMax = arena.boundsMax();
        }
      }
    }
    if (tallestMin != null && tallestMax != null) {
      LOGGER.info("[TrainingArena] Recalculating hub position from tallest arena at Y={}", maxTopY);
      TrainingHubManager.setHubPositionNearArena(tallestMin, tallestMax);
      return true;
    }
    return false;
  }

  /**
   * Returns the first valid arena in build order whose dimension matches and whose box contains
   * the point. Upper bounds add 1 so the whole max block counts: with max X 139, x = 139.9 is
   * inside and 140.1 is not.
   */
  public static synchronized TrainingArenaInstance findArenaContaining(
      net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension,
      double x,
      double y,
      double z) {
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (!arena.isValid() || arena.dimension() == null) {
        continue;
      }
      if (!arena.dimension().equals(dimension)) {
        continue;
      }
      BlockPos min = arena.boundsMin();
      BlockPos max = arena.boundsMax();
      if (min == null || max == null) {
        continue;
      }
      if (x < min.m_123341_() || x > max.m_123341_() + 1
          || y < min.m_123342_() || y > max.m_123342_() + 1
          || z < min.m_123343_() || z > max.m_123343_() + 1) {
        continue;
      }
      return arena;
    }
    return null;
  }

  /**
   * Saves run flags, epsilon, the team id counter, every arena and every stored episode. Active
   * ids, pending decays and evaluation batch state are not written.
   */
  public static synchronized net.minecraft.nbt.CompoundTag snapshotToTag() {
    net.minecraft.nbt.CompoundTag root = new net.minecraft.nbt.CompoundTag();
    root.m_128379_("started", started);
    root.m_128347_("trainingEpsilon", trainingEpsilon);
    root.m_128405_("nextTempTeamId", NEXT_TEMP_TEAM_ID.get());

    net.minecraft.nbt.ListTag arenaList = new net.minecraft.nbt.ListTag();
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      arenaList.add(arenaToTag(arena));
    }
    root.m_128365_("arenas", arenaList);

    net.minecraft.nbt.ListTag episodeList = new net.minecraft.nbt.ListTag();
    for (ArenaEpisodeRecord episode : COMPLETED_EPISODES) {
      episodeList.add(episodeToTag(episode));
    }
    root.m_128365_("completedEpisodes", episodeList);
    return root;
  }

  /**
   * Rebuilds arenas and episodes from a snapshot. Runtime ownership, participants and evaluation
   * state are not restored, so a previously started run resumes by re-preparing arenas from
   * scratch. A null tag leaves all state untouched.
   */
  public static synchronized void restoreFromTag(net.minecraft.nbt.CompoundTag root) {
    if (root == null) {
      return;
    }

    BUILT_ARENAS.clear();
    ACTIVE_ARENA_IDS.clear();
    FORCED_CHUNKS.clear();
    COMPLETED_EPISODES.clear();
    pendingEpisodeRewardApplications = 0;

    boolean wasStarted = root.m_128471_("started");
    // Keys that are absent fall back to defaults. The team id counter is raised to at least one
    // million, so ids from before the save are never handed out again.
    trainingEpsilon = root.m_128441_("trainingEpsilon")
        ? root.m_128459_("trainingEpsilon")
        : defaultTrainingEpsilonStart();
    if (root.m_128441_("nextTempTeamId")) {
      NEXT_TEMP_TEAM_ID.set(Math.max(1_000_000, root.m_128451_("nextTempTeamId")));
    }
    // Episodes are read only if the stored entry has the expected list type; otherwise the freshly
    // cleared queue stays empty.
    if (root.m_128425_("completedEpisodes", 9)) {
      net.minecraft.nbt.ListTag episodes = root.m_128437_("completedEpisodes", 10);
      for (int i = 0; i < episodes.size(); i++) {
        ArenaEpisodeRecord episode = episodeFromTag(episodes.m_128728_(i));
        if (episode != null) {
          COMPLETED_EPISODES.addLast(episode);
        }
      }
    }

    net.minecraft.nbt.ListTag arenaList = root.m_128437_("arenas", 10);
    int maxActive = defaultTrainingMaxActiveArenas();
    for (int i = 0; i < arenaList.size(); i++) {
      TrainingArenaInstance arena = arenaFromTag(arenaList.m_128728_(i));
      if (arena == null) {
        continue;
      }
      BUILT_ARENAS.put(arena.arenaId(), arena);
      // Only arenas that can run get chunk-set entries, matching what buildArenas records.
      if (arena.isValid() && arena.hasBuildMetadata()) {
        FORCED_CHUNKS.put(arena.arenaId(), new LinkedHashSet<>(arena.coveredChunks()));
      }
    }

    started = false;

    // If the snapshot was running, arenas re-enter rotation as PREPARING, up to the active limit,
    // in stored order. No readiness check is made here, unlike in start.
    if (wasStarted) {
      started = true;
      for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
        if (arena.isValid() && arena.hasBuildMetadata()) {
          if (ACTIVE_ARENA_IDS.size() >= maxActive) {
            break;
          }
          arena.setState(TrainingArenaInstance.State.PREPARING);
          ACTIVE_ARENA_IDS.add(arena.arenaId());
        }
      }
    }

    evaluationBatchActive = false;
    evaluationBatchEpisodeStartIndex = 0;
    lastEvaluationVerdict = null;
    clearEvaluationBossBars();
  }

  /**
   * Writes every field that arenaFromTag reads. Optional positions and the dimension are omitted
   * when null, so they restore as null rather than as a default value.
   */
  private static net.minecraft.nbt.CompoundTag arenaToTag(TrainingArenaInstance arena) {
    net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
    tag.m_128362_("arenaId", arena.arenaId());
    tag.m_128359_("scenarioId", arena.scenario().scenarioId());
    if (arena.dimension() != null) {
      tag.m_128359_("dimension", arena.dimension().m_135782_().toString());
    }
    if (arena.anchor() != null) {
      tag.m_128356_("anchor", arena.anchor().m_121878_());
    }
    if (arena.boundsMin() != null) {
      tag.m_128356_("boundsMin", arena.boundsMin().m_121878_());
    }
    if (arena.boundsMax() != null) {
      tag.m_128356_("boundsMax", arena.boundsMax().m_121878_());
    }
    if (arena.spawnPosA() != null) {
      tag.m_128356_("spawnPosA", arena.spawnPosA().m_121878_());
    }
    if (arena.spawnPosB() != null) {
      tag.m_128356_("spawnPosB", arena.spawnPosB().m_121878_());
    }

    net.minecraft.nbt.ListTag chunks = new net.minecraft.nbt.ListTag();
    for (net.minecraft.world.level.ChunkPos cp : arena.coveredChunks()) {
      net.minecraft.nbt.CompoundTag c = new net.minecraft.nbt.CompoundTag();
      c.m_128356_("p", cp.m_45588_());
      chunks.add(c);
    }
    tag.m_128365_("coveredChunks", chunks);
    tag.m_128379_("valid", arena.isValid());
    if (arena.buildError() != null) {
      tag.m_128359_("buildError", arena.buildError());
    }
    return tag;
  }

  /**
   * Returns null when the scenario id is absent. An arena id that is missing gets a fresh random
   * id, which means references to the old id will not match after restore.
   */
  private static TrainingArenaInstance arenaFromTag(net.minecraft.nbt.CompoundTag tag) {
    if (tag == null || !tag.m_128441_("scenarioId")) {
      return null;
    }
    String scenarioId = tag.m_128461_("scenarioId");
    TrainingScenarioDefinition scenario = TrainingScenarioCatalog.get(scenarioId);
    UUID arenaId = tag.m_128403_("arenaId") ? tag.m_128342_("arenaId") : UUID.randomUUID();
    net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension =
        tag.m_128441_("dimension")
        ? net.minecraft.resources.ResourceKey.m_135785_(
            net.minecraft.core.registries.Registries.f_256858_,
            net.minecraft.resources.ResourceLocation.parse(tag.m_128461_("dimension")))
        : null;
    BlockPos anchor = tag.m_128441_("anchor") ? BlockPos.m_122022_(tag.m_128454_("anchor")) : null;
    BlockPos boundsMin = tag.m_128441_("boundsMin") ? BlockPos.m_122022_(tag.m_128454_("boundsMin")) : null;
    BlockPos boundsMax = tag.m_128441_("boundsMax") ? BlockPos.m_122022_(tag.m_128454_("boundsMax")) : null;
    BlockPos spawnPosA = tag.m_128441_("spawnPosA") ? BlockPos.m_122022_(tag.m_128454_("spawnPosA")) : null;
    BlockPos spawnPosB = tag.m_128441_("spawnPosB") ? BlockPos.m_122022_(tag.m_128454_("spawnPosB")) : null;

    Set<net.minecraft.world.level.ChunkPos> coveredChunks = new LinkedHashSet<>();
    net.minecraft.nbt.ListTag chunks = tag.m_128437_("coveredChunks", 10);
    for (int i = 0; i < chunks.size(); i++) {
      coveredChunks.add(new net.minecraft.world.level.ChunkPos(chunks.m_128728_(i).m_128454_("p")));
    }

    // A scenario id no longer in the catalog is replaced by a placeholder definition built from
    // the id, so the arena and its bounds survive restore under the same scenario id.
    if (scenario == null) {
      scenario = new TrainingScenarioDefinition(
          scenarioId,
          net.minecraft.resources.ResourceLocation.parse("apexcore:" + scenarioId),
          "unknown",
          600);
    }

    TrainingArenaInstance arena = new TrainingArenaInstance(
        arenaId,
        scenario,
        anchor,
        dimension,
        boundsMin,
        boundsMax,
        spawnPosA,
        spawnPosB,
        coveredChunks);
    // An arena restored without either spawn is treated as invalid even if it was saved as valid.
    boolean valid = tag.m_128471_("valid") && spawnPosA != null && spawnPosB != null;
    arena.setValid(valid);
    if (tag.m_128441_("buildError")) {
      arena.setBuildError(tag.m_128461_("buildError"));
    }
    return arena;
  }

  /**
   * Not synchronized itself. It builds one multi-line message from getStatus and the readiness
   * check (both synchronized), then reads the error strings, the arena list and the verdict
   * directly.
   */
  public static Component buildStatusComponent() {
    TrainingStatus status = getStatus();
    MutableComponent component = Component.m_237113_("Training Runtime:\n")
        .m_130946_("  Enabled: " + status.enabled() + "\n")
        .m_130946_("  Started: " + status.started() + "\n")
        .m_130946_("  Built arenas: " + status.builtArenaCount() + "\n")
        .m_130946_("  Valid arenas: " + status.validArenaCount() + "\n")
        .m_130946_("  Invalid arenas: " + status.invalidArenaCount() + "\n")
        .m_130946_("  Active arenas: " + status.activeArenaCount() + "\n")
        .m_130946_("  Queued episodes: " + status.queuedEpisodeCount() + "\n")
        .m_130946_("  Training epsilon: " + String.format(Locale.ROOT, "%.4f", status.trainingEpsilon()));

    String blocker = getStartReadinessBlocker();
    if (blocker != null) {
      component = component.m_130946_("\n  Start readiness: " + blocker);
    }
    if (lastBuildError != null && !lastBuildError.isBlank()) {
      component = component.m_130946_("\n  Last build error: " + lastBuildError);
    }
    if (lastRuntimeError != null && !lastRuntimeError.isBlank()) {
      component = component.m_130946_("\n  Last runtime error: " + lastRuntimeError);
    }

    // Lists build errors only for invalid arenas that have a non-blank error.
    for (TrainingArenaInstance arena : BUILT_ARENAS.values()) {
      if (arena.isValid() || arena.buildError() == null || arena.buildError().isBlank()) {
        continue;
      }
      component = component.m_130946_("\n  Invalid arena " + arena.scenario().scenarioId() + ": " + arena.buildError());
    }

    ArenaEpisodeRecord lastEpisode = COMPLETED_EPISODES.peekLast();
    if (lastEpisode != null) {
      component = component.m_130946_("\n  Last episode: " + lastEpisode.scenarioId()
          + " -> " + lastEpisode.result() + " [" + lastEpisode.winningSide() + "]"
          + " (" + lastEpisode.participantsA() + "v" + lastEpisode.participantsB() + ")");
    }
    if (lastEvaluationVerdict != null && !lastEvaluationVerdict.isBlank()) {
      component = component.m_130946_("\n  Verdict: " + lastEvaluationVerdict);
    }
    return component;
  }

  /**
   * Sent to every player through the server's player list. Any exception is swallowed, so a chat
   * failure cannot abort batch finalization.
   */
  private static void broadcastEvaluationVerdict(MinecraftServer server, String verdict) {
    if (server == null || verdict == null || verdict.isBlank()) {
      return;
    }
    Component chat = Component.m_237113_("[TrainingArena] " + verdict);
    try {
      server.m_6846_().m_240416_(chat, false);
    } catch (Throwable ignored) {
      // Chat broadcast is best-effort.
    }
  }

  /**
   * Called at the end of each tick. While a batch runs, the bar shows progress; afterwards, it
   * shows the last verdict at full progress. With neither, the bar is removed. Every online player
   * is added on each call, so players who join later also see it.
   */
  private static void updateEvaluationBossBars(MinecraftServer server) {
    if (server == null) {
      return;
    }
    String text = evaluationBatchActive ? buildEvaluationProgressText()
        : (lastEvaluationVerdict == null || lastEvaluationVerdict.isBlank() ? null : ("Evaluation complete: " + lastEvaluationVerdict));
    if (text == null) {
      clearEvaluationBossBars();
      return;
    }

    if (EVALUATION_BOSS_BAR == null) {
      EVALUATION_BOSS_BAR = new net.minecraft.server.level.ServerBossEvent(
          Component.m_237113_("Training Evaluation"),
          net.minecraft.world.BossEvent.BossBarColor.BLUE,
          net.minecraft.world.BossEvent.BossBarOverlay.PROGRESS);
      EVALUATION_BOSS_BAR.m_8321_(true);
    }

    for (var player : server.m_6846_().m_11314_()) {
      try {
        EVALUATION_BOSS_BAR.m_6543_(player);
      } catch (Throwable ignored) {
      }
    }

    EVALUATION_BOSS_BAR.m_6456_(Component.m_237113_(text));
    EVALUATION_BOSS_BAR.m_142711_(evaluationBatchActive ? computeEvaluationProgress() : 1.0F);
    EVALUATION_BOSS_BAR_TEXT = text;
  }

  /**
   * Swallows errors from the bar calls so that teardown always ends with both fields cleared.
   */
  private static void clearEvaluationBossBars() {
    if (EVALUATION_BOSS_BAR != null) {
      try {
        EVALUATION_BOSS_BAR.m_7706_();
        EVALUATION_BOSS_BAR.m_8321_(false);
      } catch (Throwable ignored) {
      }
    }
    EVALUATION_BOSS_BAR = null;
    EVALUATION_BOSS_BAR_TEXT = null;
  }

  private static void releaseEvaluationBatchArenas() {
    // Every id in ACTIVE_ARENA_IDS is released and set to BUILT, including arenas outside the
    // batch; evaluation only runs with training stopped. Participants are cleaned up and chunks
    // released here.
    for (UUID arenaId : List.copyOf(ACTIVE_ARENA_IDS)) {
      TrainingArenaInstance arena = BUILT_ARENAS.get(arenaId);
      if (arena == null) {
        ACTIVE_ARENA_IDS.remove(arenaId);
        continue;
      }
      // Looked up once per arena. When there is no server, cleanup still clears flags and team
      // state while entity removal and chunk release are skipped.
      MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
      cleanupArenaParticipants(server, arena);
      unforceArenaChunks(server, arena);
      arena.setReservedForEvaluation(false);
      if (arena.state() != TrainingArenaInstance.State.BUILT) {
        arena.setState(TrainingArenaInstance.State.BUILT);
      }
      ACTIVE_ARENA_IDS.remove(arenaId);
    }
  }

  /**
   * Progress clamps to [0, total], and total is at least 1. Example: 4 batch arenas with 6
   * episodes since the start shows "4/4".
   */
  private static String buildEvaluationProgressText() {
    int total = Math.max(1, evaluationBatchArenaCount);
    int completed = Math.min(total, Math.max(0, COMPLETED_EPISODES.size() - evaluationBatchEpisodeStartIndex));
    int active = ACTIVE_ARENA_IDS.size();
    return "Evaluation running: " + completed + "/" + total + " arenas complete, " + active + " active";
  }

  /**
   * Same clamping as the progress text. Example: 3 of 4 arenas complete gives 0.75.
   */
  private static float computeEvaluationProgress() {
    int total = Math.max(1, evaluationBatchArenaCount);
    int completed = Math.min(total, Math.max(0, COMPLETED_EPISODES.size() - evaluationBatchEpisodeStartIndex));
    return Math.max(0.0F, Math.min(1.0F, (float) completed / (float) total));
  }

  /**
   * Builds one read-only report from all five evaluation views. It calls each view separately, so
   * the roster is recomputed several times within one call.
   */
  public static Component buildEvaluationRosterComponent() {
    EvaluationRoster roster = getEvaluationRoster();
    EvaluationPlan plan = getEvaluationPlan();
    EvaluationMatch match = getEvaluationMatch();
    EvaluationSchedule schedule = getEvaluationSchedule();
    EvaluationAssignment assignment = getEvaluationAssignment();

    MutableComponent component = Component.m_237113_("Training Evaluation Roster:\n")
        .m_130946_("  Started: " + roster.started() + "\n")
        .m_130946_("  Active arenas: " + roster.activeArenaCount() + "\n")
        .m_130946_("  Queued episodes: " + roster.queuedEpisodeCount() + "\n")
        .m_130946_("  Training epsilon: " + String.format(Locale.ROOT, "%.4f", roster.trainingEpsilon()) + "\n")
        .m_130946_("  Note: " + roster.evaluationNote() + "\n")
        .m_130946_("  Next action: " + roster.nextAction() + "\n")
        .m_130946_("  Evaluation target: " + roster.evaluationTarget() + "\n")
        .m_130946_("  Plan: " + plan.mode() + " (" + plan.challenger() + " vs " + plan.champion() + ")\n")
        .m_130946_("  Match: " + match.mode() + " (" + match.challenger() + " vs " + match.champion() + ")\n")
        .m_130946_("  Schedule ready: " + schedule.ready() + "\n")
        .m_130946_("  Schedule status: " + schedule.status());

    if (roster.lastEpisode() != null) {
      ArenaEpisodeRecord episode = roster.lastEpisode();
      component = component.m_130946_("\n  Last episode: " + episode.scenarioId()
          + " -> " + episode.result() + " [" + episode.winningSide() + "]"
          + " (" + episode.participantsA() + "v" + episode.participantsB() + ")");
    }
    component = component.m_130946_("\n  Plan reason: " + plan.reason())
        .m_130946_("\n  Match note: " + match.note())
        .m_130946_("\n  Assignment: " + assignment.scenarioId() + " / " + assignment.arenaState())
        .m_130946_("\n  Assignment note: " + assignment.note());
    return component;
  }

  /**
   * Applies at most the configured budget of pending decays per tick. Example with decay 0.9995,
   * minimum 0.05 and budget 1: two episodes finishing together bring epsilon from 1.0 to 0.9995 on
   * this tick and to about 0.9990 on the next.
   */
  private static void drainEpisodeQueue() {
    int budget = safeTrainingEpisodeApplyBudgetPerTick();
    double decay = safeTrainingEpsilonDecay();
    double minEpsilon = safeTrainingMinEpsilon();
    for (int i = 0; i < budget && pendingEpisodeRewardApplications > 0; i++) {
      pendingEpisodeRewardApplications -= 1;
      if (trainingEpsilon > minEpsilon) {
        double before = trainingEpsilon;
        trainingEpsilon *= decay;
        // Clamped to the floor, so the last step below the minimum stops exactly at it.
        if (trainingEpsilon < minEpsilon) {
          trainingEpsilon = minEpsilon;
        }
        if (safeDebug()) {
          LOGGER.debug("[TrainingArena] Epsilon decay applied: before={}, after={}, decay={}, min={}, activeArenas={}, completedEpisodes={}",
              String.format(java.util.Locale.ROOT, "%.6f", before),
              String.format(java.util.Locale.ROOT, "%.6f", trainingEpsilon),
              String.format(java.util.Locale.ROOT, "%.6f", decay),
              String.format(java.util.Locale.ROOT, "%.6f", minEpsilon),
              ACTIVE_ARENA_IDS.size(),
              pendingEpisodeRewardApplications);
        }
      } else if (safeDebug()) {
        LOGGER.debug("[TrainingArena] Epsilon unchanged: current={}, min={}, decay={}, activeArenas={}, completedEpisodes={}",
            String.format(java.util.Locale.ROOT, "%.6f", trainingEpsilon),
            String.format(java.util.Locale.ROOT, "%.6f", minEpsilon),
            String.format(java.util.Locale.ROOT, "%.6f", decay),
            ACTIVE_ARENA_IDS.size(),
            pendingEpisodeRewardApplications);
      }
    }
  }

  /**
   * Storing the episode and scheduling its epsilon decay happen together, so the queue size and
   * the pending count advance in step.
   */
  private static void recordCompletedEpisode(ArenaEpisodeRecord episode) {
    if (episode == null) {
      return;
    }
    COMPLETED_EPISODES.addLast(episode);
    pendingEpisodeRewardApplications += 1;
  }

  /**
   * Snapshots an arena's episode. The end tick is the arena level's game time, or 0 if the level
   * is unavailable. When no start time was recorded, the start is estimated as end minus ticks in
   * state (at least 1), floored at 0.
   */
  private static ArenaEpisodeRecord buildEpisodeRecord(MinecraftServer server, TrainingArenaInstance arena,
      String result, String winningSide) {
    long endTick = 0L;
    try {
      var arenaLevel = server == null ? null : server.m_129880_(arena.dimension());
      if (arenaLevel != null) {
        endTick = arenaLevel.m_46467_();
      }
    } catch (Throwable ignored) {
    }

    long startTick = arena.episodeStartGameTime();
    if (startTick <= 0L) {
      startTick = Math.max(0L, endTick - Math.max(1L, (long) arena.tickInState()));
    }

    return new ArenaEpisodeRecord(
        arena.arenaId(),
        arena.scenario() == null ? "unknown" : arena.scenario().scenarioId(),
        result,
        winningSide == null ? "none" : winningSide,
        startTick,
        endTick,
        arena.participantsA().size(),
        arena.participantsB().size());
  }

  /**
   * Each config accessor returns a fixed default when the config throws IllegalStateException, so
   * the manager can run before config values are available.
   */
  private static double defaultTrainingEpsilonStart() {
    try {
      return TeamConfig.COMMON.trainingEpsilonStart.get();
    } catch (IllegalStateException ignored) {
      return 1.0D;
    }
  }

  private static boolean safeTrainingRuntimeEnabled() {
    try {
      return TeamConfig.COMMON.trainingRuntimeEnabled.get();
    } catch (IllegalStateException ignored) {
      return true;
    }
  }

  /**
   * Unlike the others, it catches any Throwable, so logging can never break a tick.
   */
  private static boolean safeDebug() {
    try {
      return TeamConfig.COMMON.debug.get();
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static double safeTrainingEpsilonDecay() {
    try {
      return TeamConfig.COMMON.trainingEpsilonDecay.get();
    } catch (IllegalStateException ignored) {
      return 0.9995D;
    }
  }

  private static double safeTrainingMinEpsilon() {
    try {
      return TeamConfig.COMMON.trainingMinEpsilon.get();
    } catch (IllegalStateException ignored) {
      return 0.05D;
    }
  }

  private static int safeTrainingEpisodeApplyBudgetPerTick() {
    try {
      return TeamConfig.COMMON.trainingEpisodeApplyBudgetPerTick.get();
    } catch (IllegalStateException ignored) {
      return 1;
    }
  }

  private static int defaultTrainingMaxActiveArenas() {
    try {
      return TeamConfig.COMMON.trainingMaxActiveArenas.get();
    } catch (IllegalStateException ignored) {
      return 1;
    }
  }

  /**
   * Counts living participants of each side in the arena's dimension. Returns "none" when there is
   * no server or level.
   */
  static String determineWinningSide(MinecraftServer server, TrainingArenaInstance arena) {
    if (arena == null || server == null) {
      return "none";
    }
    ServerLevel level = server.m_129880_(arena.dimension());
    if (level == null) {
      return "none";
    }
    int aliveA = countAliveParticipants(level, arena.participantsA());
    int aliveB = countAliveParticipants(level, arena.participantsB());
    return resolveWinningSide(aliveA, aliveB);
  }

  /**
   * A side wins if only it has survivors, or failing that if it has more. Examples: (2, 0) gives
   * "A", (3, 1) gives "A", (1, 1) and (0, 0) give "none".
   */
  static String resolveWinningSide(int aliveA, int aliveB) {
    if (aliveA > 0 && aliveB <= 0) {
      return "A";
    }
    if (aliveB > 0 && aliveA <= 0) {
      return "B";
    }
    if (aliveA > aliveB) {
      return "A";
    }
    if (aliveB > aliveA) {
      return "B";
    }
    return "none";
  }

  /**
   * Looks only in the given level. Participants that moved to another dimension count as not
   * alive.
   */
  private static int countAliveParticipants(ServerLevel level, Set<UUID> participants) {
    if (level == null || participants == null || participants.isEmpty()) {
      return 0;
    }
    int alive = 0;
    for (UUID id : participants) {
      Entity entity = level.m_8791_(id);
      if (entity instanceof net.minecraft.world.entity.LivingEntity living && living.m_6084_()) {
        alive += 1;
      }
    }
    return alive;
  }

  /**
   * Null text fields are written as "unknown" or "none", so episodeFromTag never has to read a
   * missing string for a saved record.
   */
  public static net.minecraft.nbt.CompoundTag episodeToTag(ArenaEpisodeRecord episode) {
    net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
    if (episode.arenaId() != null) {
      tag.m_128362_("arenaId", episode.arenaId());
    }
    tag.m_128359_("scenarioId", episode.scenarioId() == null ? "unknown" : episode.scenarioId());
    tag.m_128359_("result", episode.result() == null ? "unknown" : episode.result());
    tag.m_128359_("winningSide", episode.winningSide() == null ? "none" : episode.winningSide());
    tag.m_128356_("startTick", episode.startTick());
    tag.m_128356_("endTick", episode.endTick());
    tag.m_128405_("participantsA", episode.participantsA());
    tag.m_128405_("participantsB", episode.participantsB());
    return tag;
  }

  /**
   * Missing keys fall back to neutral defaults: an unknown scenario and result, no winner, zero
   * ticks and zero participants.
   */
  public static ArenaEpisodeRecord episodeFromTag(net.minecraft.nbt.CompoundTag tag) {
    if (tag == null) {
      return null;
    }
    UUID arenaId = tag.m_128403_("arenaId") ? tag.m_128342_("arenaId") : null;
    String scenarioId = tag.m_128441_("scenarioId") ? tag.m_128461_("scenarioId") : "unknown";
    String result = tag.m_128441_("result") ? tag.m_128461_("result") : "unknown";
    String winningSide = tag.m_128441_("winningSide") ? tag.m_128461_("winningSide") : "none";
    long startTick = tag.m_128441_("startTick") ? tag.m_128454_("startTick") : 0L;
    long endTick = tag.m_128441_("endTick") ? tag.m_128454_("endTick") : 0L;
    int participantsA = tag.m_128441_("participantsA") ? tag.m_128451_("participantsA") : 0;
    int participantsB = tag.m_128441_("participantsB") ? tag.m_128451_("participantsB") : 0;
    return new ArenaEpisodeRecord(arenaId, scenarioId, result, winningSide, startTick, endTick,
        participantsA, participantsB);
  }

  private static boolean isParticipantLifecycleImplemented() {
    return TrainingRuntimeReadiness.participantLifecycleImplemented();
  }

  private static boolean isSameArenaIsolationImplemented() {
    return TrainingRuntimeReadiness.sameArenaIsolationImplemented();
  }

  /**
   * Returns an arena to idle. Validity is recomputed from build metadata, which can revive an
   * arena that a failed spawn had marked invalid.
   */
  private static void resetArenaRuntimeState(MinecraftServer server, TrainingArenaInstance arena) {
    if (arena == null) {
      return;
    }
    cleanupArenaParticipants(server, arena);
    unforceArenaChunks(server, arena);
    arena.setValid(arena.hasBuildMetadata());
    arena.setReservedForEvaluation(false);
    arena.setReservedForPlayer(false);
    arena.setState(TrainingArenaInstance.State.BUILT);
  }

  /**
   * Spawns fresh teams into an arena. Chunks are forced, leftovers removed, two new team ids
   * assigned, then one mob per side (two in a 2v2 round). Only a failure of the first mob on a
   * side aborts, marks the arena invalid and returns false.
   */
  public static boolean prepareArenaParticipants(MinecraftServer server, TrainingArenaInstance arena) {
    if (server == null || arena == null) {
      return false;
    }

    ServerLevel level = server.m_129880_(arena.dimension());
    if (level == null) {
      lastRuntimeError = "Training spawn failed: arena level is unavailable.";
      arena.setValid(false);
      return false;
    }

    // Chunks are forced and old participants removed before spawning, so the new teams never share
    // the arena with survivors of the previous episode.
    forceLoadArenaChunks(level, arena);
    cleanupArenaParticipants(server, arena);

    // 10% chance of a 2v2 round: two mobs per side instead of one.
    boolean is2v2 = level.m_213780_().m_188500_() < 0.1D;
    int countPerTeam = is2v2 ? 2 : 1;

    int teamIdA = allocateTemporaryTeamId();
    int teamIdB = allocateTemporaryTeamId();
    arena.setTemporaryTeamIds(teamIdA, teamIdB);

    for (int i = 0; i < countPerTeam; i++) {
      // Side labels are "a"/"b" for the first member and "a1"/"b1" for the second; they are stored
      // on the entity by TrainingIsolation.markParticipant.
      String side = "a" + (i == 0 ? "" : String.valueOf(i));
      BlockPos basePos = arena.spawnPosA();
      // Only the first member uses the stored spawn; a second member is placed randomly within 5
      // blocks of it, so the two do not stack.
      if (i > 0 || basePos == null) {
        basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(),
            arena.spawnPosA(), true, 5);
      }
      BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, true);
      // Each mob is turned to face the opposing spawn, or the far bounds corner when that spawn is
      // unknown.
      BlockPos lookAtPos = arena.spawnPosB() != null ? arena.spawnPosB() : arena.boundsMax();
      LivingEntity participant = spawnParticipant(
          level,
          DEFAULT_ENCOUNTER.entityTypeA(),
          spawnPos,
          lookAtPos,
          arena.arenaId(),
          side,
          teamIdA,
          buildTemporaryTeamName(arena, "A"));

      if (participant == null) {
        LOGGER.error("[TrainingArena] Failed to spawn Team A participant {} in arena {}",
            i, arena.arenaId());
        // A missing second member is only logged; the round then runs with unequal team sizes.
        if (i == 0) {
          cleanupArenaParticipants(server, arena);
          arena.setValid(false);
          return false;
        }
      } else {
        arena.addParticipantA(participant.m_20148_());
      }
    }

    for (int i = 0; i < countPerTeam; i++) {
      String side = "b" + (i == 0 ? "" : String.valueOf(i));
      BlockPos basePos = arena.spawnPosB();
      if (i > 0 || basePos == null) {
        basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(),
            arena.spawnPosB(), false, 5);
      }
      BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, false);
      BlockPos lookAtPos = arena.spawnPosA() != null ? arena.spawnPosA() : arena.boundsMin();
      LivingEntity participant = spawnParticipant(
          level,
          DEFAULT_ENCOUNTER.entityTypeB(),
          spawnPos,
          lookAtPos,
          arena.arenaId(),
          side,
          teamIdB,
          buildTemporaryTeamName(arena, "B"));

      if (participant == null) {
        LOGGER.error("[TrainingArena] Failed to spawn Team B participant {} in arena {}",
            i, arena.arenaId());
        if (i == 0) {
          cleanupArenaParticipants(server, arena);
          arena.setValid(false);
          return false;
        }
      } else {
        arena.addParticipantB(participant.m_20148_());
      }
    }

    arena.setCleanupNeeded(true);
    arena.setValid(true);
    lastRuntimeError = null;
    // Targets are seeded immediately after spawning so that the mobs engage before warmup ends.
    seedArenaCombat(server, arena);
    return true;
  }

  /**
   * Same preparation as prepareArenaParticipants, but the player takes Team A's place. The player
   * is tagged with the arena id, joins team A and has max and current health set from config; only
   * side B is spawned. Any failed B spawn aborts the whole preparation.
   */
  public static boolean prepareArenaWithPlayer(MinecraftServer server, TrainingArenaInstance arena, ServerPlayer player) {
    if (server == null || arena == null || player == null) {
      return false;
    }

    ServerLevel level = server.m_129880_(arena.dimension());
    if (level == null) {
      lastRuntimeError = "Player arena spawn failed: arena level is unavailable.";
      arena.setValid(false);
      return false;
    }

    forceLoadArenaChunks(level, arena);
    cleanupArenaParticipants(server, arena);

    int teamIdA = allocateTemporaryTeamId();
    int teamIdB = allocateTemporaryTeamId();
    arena.setTemporaryTeamIds(teamIdA, teamIdB);

    TrainingIsolation.setArenaId(player, arena.arenaId());
    TeamManager.assignToTeam(null, player, teamIdA, buildTemporaryTeamName(arena, "A"));
    // The player is a participant, so the episode end checks and cleanup treat them like a mob.
    // cleanupParticipant unassigns players but does not remove them.
    arena.addParticipantA(player.m_20148_());

    int playerHealth = TeamConfig.COMMON.playerArenaHealthAmount.get();
    player.m_21051_(Attributes.f_22276_).m_22100_(playerHealth);
    player.m_21153_(playerHealth);
    LOGGER.debug("[PlayerArena] Player {} is now Team A (id={}) in arena {}", player.m_6302_(), teamIdA, arena.arenaId());

    // 10% chance of a 2v2 round: two mobs on the opposing side instead of one.
    boolean is2v2 = level.m_213780_().m_188500_() < 0.1D;
    int countPerTeam = is2v2 ? 2 : 1;

    for (int i = 0; i < countPerTeam; i++) {
      String side = "b" + (i == 0 ? "" : String.valueOf(i));
      BlockPos basePos = arena.spawnPosB();
      if (i > 0 || basePos == null) {
        basePos = findRandomSpawnNear(level, arena.boundsMin(), arena.boundsMax(),
            arena.spawnPosB(), false, 5);
      }
      BlockPos spawnPos = getOrFindSpawnPos(level, arena, basePos, false);
      BlockPos lookAtPos = arena.spawnPosA() != null ? arena.spawnPosA() : arena.boundsMin();
      LivingEntity participant = spawnParticipant(
          level,
          DEFAULT_ENCOUNTER.entityTypeB(),
          spawnPos,
          lookAtPos,
          arena.arenaId(),
          side,
          teamIdB,
          buildTemporaryTeamName(arena, "B"));

      if (participant == null) {
        LOGGER.error("[PlayerArena] Failed to spawn Team B participant {} at {}", i, arena.arenaId());
        cleanupArenaParticipants(server, arena);
        arena.setValid(false);
        return false;
      }
      arena.addParticipantB(participant.m_20148_());
    }

    arena.setCleanupNeeded(true);
    arena.setValid(true);
    lastRuntimeError = null;
    seedArenaCombat(server, arena);
    return true;
  }

  /**
   * Uses the stored spawn when present. Otherwise it derives a spawn as at build time, and if that
   * fails it takes a random grass position anywhere in the arena. It can still return null, and
   * spawnParticipant then rejects the spawn.
   */
  private static BlockPos getOrFindSpawnPos(ServerLevel level, TrainingArenaInstance arena, BlockPos storedPos, boolean negativeSide) {
    if (storedPos != null) {
      LOGGER.debug("[TrainingArena] Arena {} using stored spawn pos {}", arena.arenaId(), storedPos);
      return storedPos;
    }

    LOGGER.warn("[TrainingArena] Arena {} storedPos is null, attempting runtime spawn derivation", arena.arenaId());
    BlockPos found = findDerivedSpawn(level, arena.boundsMin(), arena.boundsMax(), negativeSide);
    if (found != null) {
      LOGGER.info("[TrainingArena] Arena {} found derived spawn at {}", arena.arenaId(), found);
      return found;
    }

    found = findRandomSpawnInArena(level, arena.boundsMin(), arena.boundsMax());
    if (found != null) {
      LOGGER.info("[TrainingArena] Arena {} using random spawn at {}", arena.arenaId(), found);
    } else {
      LOGGER.error("[TrainingArena] Arena {} could not find ANY spawn position!", arena.arenaId());
    }
    return found;
  }

  /**
   * Chunk coordinates come from shifting block coordinates right by 4, which floors negatives:
   * block X -1 maps to chunk -1 and X 15 to chunk 0. Each chunk is loaded and ticketed under this
   * arena's id, so unforceArenaChunks can release the same tickets.
   */
  private static void forceLoadArenaChunks(ServerLevel level, TrainingArenaInstance arena) {
    if (level == null || arena == null) {
      return;
    }

    BlockPos min = arena.boundsMin();
    BlockPos max = arena.boundsMax();
    if (min == null || max == null) {
      return;
    }

    int minChunkX = min.m_123341_() >> 4;
    int maxChunkX = max.m_123341_() >> 4;
    int minChunkZ = min.m_123343_() >> 4;
    int maxChunkZ = max.m_123343_() >> 4;

    LOGGER.debug("[TrainingArena] Forcing chunks X=[{},{}] Z=[{},{}]",
        minChunkX, maxChunkX, minChunkZ, maxChunkZ);

    for (int cx = minChunkX; cx <= maxChunkX; cx++) {
      for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
        level.m_7726_().m_62227_(cx, cz, true);
        net.minecraftforge.common.world.ForgeChunkManager.forceChunk(
            level, "apexcore", arena.arenaId(), cx, cz, true, true);
      }
    }
  }

  /**
   * Releases the tickets forceLoadArenaChunks added, over the same chunk rectangle. Nothing
   * happens without a server, a level or bounds.
   */
  private static void unforceArenaChunks(MinecraftServer server, TrainingArenaInstance arena) {
    ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
    BlockPos min = arena.boundsMin();
    BlockPos max = arena.boundsMax();
    if (level == null || min == null || max == null) {
      return;
    }
    for (int cx = min.m_123341_() >> 4; cx <= max.m_123341_() >> 4; cx++) {
      for (int cz = min.m_123343_() >> 4; cz <= max.m_123343_() >> 4; cz++) {
        net.minecraftforge.common.world.ForgeChunkManager.forceChunk(
            level, "apexcore", arena.arenaId(), cx, cz, false, true);
      }
    }
  }

  /**
   * Up to 50 random columns in the bounds widened by 4 blocks; the first column with a usable
   * surface wins. Returns the block above that surface, or null after all attempts fail.
   */
  private static BlockPos findRandomSpawnInArena(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
    int minX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN / 2;
    int maxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN / 2;
    int minZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN / 2;
    int maxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN / 2;
    int minY = Math.max(level.m_141937_(), boundsMin.m_123342_() - SPAWN_PROBE_INWARD_MARGIN);
    int maxY = boundsMax.m_123342_() + SPAWN_PROBE_INWARD_MARGIN;

    for (int attempts = 0; attempts < 50; attempts++) {
      int x = minX + level.m_213780_().m_188503_(maxX - minX + 1);
      int z = minZ + level.m_213780_().m_188503_(maxZ - minZ + 1);
      BlockPos pos = findGrassBlock(level, x, z, minY, maxY);
      if (pos != null) {
        return pos.m_7494_();
      }
    }
    return null;
  }

  /**
   * Random search limited to a square of the given radius around the center, clipped to the
   * widened bounds. Only a three-block band at and just above the grass level is checked. Example:
   * radius 5 around X 100 with bounds X 98..140 searches X 95..105.
   */
  private static BlockPos findRandomSpawnNear(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax,
      BlockPos centerPos, boolean negativeSide, int radius) {
    if (centerPos == null) {
      return findRandomSpawnInArena(level, boundsMin, boundsMax);
    }

    int expandedMinX = Math.max(boundsMin.m_123341_() - ARENA_PARTITION_MARGIN / 2, centerPos.m_123341_() - radius);
    int expandedMaxX = Math.min(boundsMax.m_123341_() + ARENA_PARTITION_MARGIN / 2, centerPos.m_123341_() + radius);
    int expandedMinZ = Math.max(boundsMin.m_123343_() - ARENA_PARTITION_MARGIN / 2, centerPos.m_123343_() - radius);
    int expandedMaxZ = Math.min(boundsMax.m_123343_() + ARENA_PARTITION_MARGIN / 2, centerPos.m_123343_() + radius);
    int grassLevel = boundsMin.m_123342_() - 1;
    int expandedMinY = grassLevel;
    int expandedMaxY = grassLevel + 2;

    for (int attempts = 0; attempts < 20; attempts++) {
      int x = expandedMinX + level.m_213780_().m_188503_(expandedMaxX - expandedMinX + 1);
      int z = expandedMinZ + level.m_213780_().m_188503_(expandedMaxZ - expandedMinZ + 1);
      BlockPos pos = findGrassBlock(level, x, z, expandedMinY, expandedMaxY);
      if (pos != null) {
        LOGGER.debug("[TrainingArena] Found nearby random spawn at {} (radius {} from {})",
            pos.m_7494_(), radius, centerPos);
        return pos.m_7494_();
      }
    }
    return null;
  }

  /**
   * Creates, positions and adds one living entity. It then assigns the team, tags it for the
   * arena, and applies health, chest armour and shield from config. Each failure sets
   * lastRuntimeError and returns null; failures after the entity exists also discard it.
   */
  private static LivingEntity spawnParticipant(
      ServerLevel level,
      ResourceLocation entityTypeId,
      BlockPos spawnPos,
      BlockPos lookAtPos,
      UUID arenaId,
      String side,
      int teamId,
      String teamName) {
    // Team ids must be positive, which holds for ids from allocateTemporaryTeamId.
    if (level == null || entityTypeId == null || spawnPos == null || arenaId == null || teamId <= 0) {
      LOGGER.warn("[TrainingArena] spawnParticipant: invalid params - level={}, spawnPos={}, teamId={}",
          level != null, spawnPos, teamId);
      return null;
    }

    int chunkX = spawnPos.m_123341_() >> 4;
    int chunkZ = spawnPos.m_123343_() >> 4;
    var chunk = level.m_7726_().m_62227_(chunkX, chunkZ, true);
    if (chunk == null) {
      LOGGER.warn("[TrainingArena] spawnParticipant: chunk not loaded at {},{}", chunkX, chunkZ);
      lastRuntimeError = "Training spawn failed: chunk not loaded at spawn position.";
      return null;
    }

    boolean chunkLoaded = level.m_7726_().m_5563_(chunkX, chunkZ);
    LOGGER.debug("[TrainingArena] Chunk status at [{},{}]: loaded={}, chunkType={}",
        chunkX, chunkZ, chunkLoaded, chunk.getClass().getSimpleName());

    EntityType<?> entityType = resolveTrainingParticipantType(entityTypeId, level);
    if (entityType == null) {
      lastRuntimeError = "Training spawn failed: no training participant entity type was available.";
      return null;
    }

    Entity created;
    try {
      created = entityType.m_20615_(level);
    } catch (Throwable ignored) {
      lastRuntimeError = "Training spawn failed: entity creation threw for "
          + net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entityType) + ".";
      return null;
    }
    if (!(created instanceof LivingEntity living)) {
      lastRuntimeError = "Training spawn failed: created entity was not living.";
      return null;
    }

    // The spawn is moved up or down by up to 6 blocks to a spot with a solid floor and two open
    // blocks. If none is found, resolveSafeSpawn returns the original position, so this null
    // branch applies only when the input was null.
    BlockPos resolvedSpawn = resolveSafeSpawn(level, spawnPos);
    if (resolvedSpawn == null) {
      LOGGER.warn("[TrainingArena] spawnParticipant: resolveSafeSpawn returned null for original pos {}", spawnPos);
      lastRuntimeError = "Training spawn failed: could not resolve safe spawn position.";
      living.m_146870_();
      return null;
    }

    BlockState feetBlock = level.m_8055_(resolvedSpawn);
    BlockState headBlock = level.m_8055_(resolvedSpawn.m_7494_());
    BlockState floorBlock = level.m_8055_(resolvedSpawn.m_7495_());
    LOGGER.info("[TrainingArena] Spawning {} at {} (orig: {}) - floor: {}, feet: {}, head: {}",
        entityTypeId, resolvedSpawn, spawnPos,
        floorBlock.m_60734_().m_7705_(),
        feetBlock.m_60734_().m_7705_(),
        headBlock.m_60734_().m_7705_());

    // Yaw toward the look target: atan2 in degrees minus 90. Example: a target straight along +Z
    // (dx 0, dz 10) gives 90 − 90 = 0, and a target along +X gives −90.
    float yRot = 0.0F;
    if (lookAtPos != null) {
      double dx = lookAtPos.m_123341_() - resolvedSpawn.m_123341_();
      double dz = lookAtPos.m_123343_() - resolvedSpawn.m_123343_();
      yRot = (float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F;
      LOGGER.debug("[TrainingArena] Setting {} look direction toward {} (yaw={})",
          entityTypeId, lookAtPos, yRot);
    }
    living.m_7678_(resolvedSpawn.m_123341_() + 0.5D, resolvedSpawn.m_123342_(),
        resolvedSpawn.m_123343_() + 0.5D, yRot, 0.0F);
    // Mobs are finalized as command spawns. The call after it runs whether finalize succeeded or
    // threw.
    if (living instanceof Mob mob) {
      try {
        mob.m_6518_(level,
            level.m_6436_(resolvedSpawn), MobSpawnType.COMMAND, null, null);
      } catch (Throwable ignored) {
      }
      mob.m_21530_();
    }

    if (!level.m_7967_(living)) {
      LOGGER.error("[TrainingArena] addFreshEntity returned FALSE for {} at {}", entityTypeId, resolvedSpawn);
      lastRuntimeError = "Training spawn failed: addFreshEntity returned false for "
          + net.minecraft.core.registries.BuiltInRegistries.f_256780_.m_7981_(entityType) + ".";
      return null;
    }

    // Diagnostics: verify entity placement in the world.
    int entityChunkX = living.m_20183_().m_123341_() >> 4;
    int entityChunkZ = living.m_20183_().m_123343_() >> 4;
    var entityChunk = level.m_7726_().m_62227_(entityChunkX, entityChunkZ, false);
    LOGGER.info("[TrainingArena] SPAWNED {} at {} (UUID: {}, alive: {}, in world: {}, chunk loaded: {}, chunkType: {})",
        entityTypeId, living.m_20183_(), living.m_20148_(), living.m_6084_(), living.isAddedToWorld(),
        level.m_7726_().m_5563_(entityChunkX, entityChunkZ),
        entityChunk != null ? entityChunk.getClass().getSimpleName() : "null");

    // Log an error if the entity is gone or dead a few ticks after spawning.
    final UUID entityUUID = living.m_20148_();
    final ResourceLocation mobType = entityTypeId;
    final long spawnTick = level.m_46467_();
    // Checked about 250 ms later on a pool thread and then re-run on the server thread. This only
    // logs an error; it does not change the episode.
    EXECUTOR_SERVICE.submit(() -> {
      try {
        Thread.sleep(250); // ~5 ticks
        level.m_7654_().execute(() -> {
          Entity entity = level.m_8791_(entityUUID);
          if (entity == null) {
            LOGGER.error("[TrainingArena] {} DIED WITHIN 5 TICKS! UUID {} not found (spawned at tick {})",
                mobType, entityUUID, spawnTick);
          } else if (!entity.m_6084_()) {
            LOGGER.error("[TrainingArena] {} DIED WITHIN 5 TICKS! at {} (health: {}, spawned at tick {})",
                mobType, entity.m_20183_(), ((LivingEntity) entity).m_21223_(), spawnTick);
          }
        });
      } catch (InterruptedException ignored) {
      }
    });

    // The entity is already in the world when assignment runs, so a failed assignment must remove
    // it, or an untracked mob would stay in the arena.
    TeamManager.AssignResult assignResult = TeamManager.assignToTeam(null, living, teamId, teamName);
    if (assignResult != TeamManager.AssignResult.OK && assignResult != TeamManager.AssignResult.MOVED_TEAM) {
      LOGGER.error("[TrainingArena] Team assignment failed: {} for {} at {}",
          assignResult, entityTypeId, living.m_20183_());
      lastRuntimeError = "Training spawn failed: team assignment returned " + assignResult + ".";
      try {
        living.m_146870_();
      } catch (Throwable ignored) {
      }
      return null;
    }

    TrainingIsolation.markParticipant(living, arenaId, side);
    if (living != null) {
      // Health and shield values come from config on every spawn, and the maximum is set before
      // the current value so the current value is not clamped to the old maximum.
      int mobHealth = TeamConfig.COMMON.mobArenaHealthAmount.get();
      living.m_21051_(Attributes.f_22276_).m_22100_(mobHealth);
      living.m_21153_(mobHealth);
      
      int mobShieldAmount = TeamConfig.COMMON.mobArenaShieldAmount.get();
      equipShieldArmor(living, mobShieldAmount);
      
      LOGGER.info("[TrainingArena] Mob {} set to {} health, {} shield (BatteryShield: {})", 
          living.m_7755_().getString(), mobHealth, mobShieldAmount,
          BatteryShieldIntegration.isAvailable());
      
      BatteryShieldIntegration.applyShield(living, mobShieldAmount);
    }
    return living;
  }

  /**
   * Makes the first mob of each side target the other. It stops once a positive seeding deadline
   * has passed, and it does nothing (apart from logging) if either mob is missing or dead. Second
   * members of a 2v2 round are never seeded here.
   */
  private static void seedArenaCombat(MinecraftServer server, TrainingArenaInstance arena) {
    if (server == null || arena == null) {
      return;
    }

    ServerLevel level = server.m_129880_(arena.dimension());
    if (level == null) {
      return;
    }

    long deadline = arena.seedingDeadlineGameTime();
    // A deadline of 0 or less means no limit, which is the case before the first RUNNING
    // transition sets one.
    if (deadline > 0L && level.m_46467_() > deadline) {
      return;
    }

    UUID aId = arena.participantsA().stream().findFirst().orElse(null);
    UUID bId = arena.participantsB().stream().findFirst().orElse(null);
    if (aId == null || bId == null) {
      LOGGER.warn("[TrainingArena] seedArenaCombat: missing participant UUID - A={}, B={}, arena={}, participantsA.size={}, participantsB.size={}",
          aId, bId, arena.arenaId(), arena.participantsA().size(), arena.participantsB().size());
      return;
    }

    LivingEntity a = findLivingEntity(server, level, aId);
    LivingEntity b = findLivingEntity(server, level, bId);
    LOGGER.debug("[TrainingArena] seedArenaCombat: entity lookup - A UUID={} entity={} (null={}), B UUID={} entity={} (null={}), arena={}",
        aId, a != null ? a.m_6095_().m_20675_() : "null", a == null,
        bId, b != null ? b.m_6095_().m_20675_() : "null", b == null,
        arena.arenaId());
    if (a == null || b == null || !a.m_6084_() || !b.m_6084_()) {
      String deathInfo = "";
      if (a != null && !a.m_6084_()) {
        deathInfo += String.format(" A[pos=%s,health=%.1f,deathTime=%d,removed=%s]",
            a.m_20183_(), a.m_21223_(), a.f_20919_, a.m_213877_());
      } else if (a == null) {
        Entity entity = level.m_8791_(aId);
        deathInfo += String.format(" A[LOOKUP_FAILED: level.getEntity returned %s]",
            entity != null ? entity.m_6095_().m_20675_() : "null");
      }
      if (b != null && !b.m_6084_()) {
        deathInfo += String.format(" B[pos=%s,health=%.1f,deathTime=%d,removed=%s]",
            b.m_20183_(), b.m_21223_(), b.f_20919_, b.m_213877_());
      } else if (b == null) {
        Entity entity = level.m_8791_(bId);
        deathInfo += String.format(" B[LOOKUP_FAILED: level.getEntity returned %s]",
            entity != null ? entity.m_6095_().m_20675_() : "null");
      }
      LOGGER.warn("[TrainingArena] seedArenaCombat: entity dead or missing shortly after spawn - A={} (alive: {}), B={} (alive: {}), arena={}{}",
          a != null, a != null && a.m_6084_(),
          b != null, b != null && b.m_6084_(),
          arena.arenaId(), deathInfo);
      return;
    }

    // Retargets only when the current target is missing, dead or not the opponent, so a mob
    // already fighting its opponent keeps its state.
    if (a instanceof Mob ma) {
      if (ma.m_5448_() == null || !ma.m_5448_().m_6084_() || ma.m_5448_() != b) {
        try {
          ma.m_6710_(b);
          ma.m_21561_(true);
          ma.m_21563_().m_24960_(b, 30.0F, 30.0F);
        } catch (Throwable ignored) {
        }
      }
    }

    if (b instanceof Mob mb) {
      if (mb.m_5448_() == null || !mb.m_5448_().m_6084_() || mb.m_5448_() != a) {
        try {
          mb.m_6710_(a);
          mb.m_21561_(true);
          mb.m_21563_().m_24960_(a, 30.0F, 30.0F);
        } catch (Throwable ignored) {
        }
      }
    }
  }

  /**
   * Removes every participant the arena knows, plus any living entity inside its bounds still
   * tagged with its id, which catches entities no longer listed. It then clears both temporary
   * teams and the arena's ownership.
   */
  private static void cleanupArenaParticipants(MinecraftServer server, TrainingArenaInstance arena) {
    if (arena == null) {
      return;
    }

    LinkedHashSet<UUID> entityIds = new LinkedHashSet<>();
    entityIds.addAll(arena.participantsA());
    entityIds.addAll(arena.participantsB());

    // Without a server or level, only the listed ids are processed; the bounds sweep is skipped.
    ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
    if (level != null) {
      for (LivingEntity entity : level.m_45976_(
          LivingEntity.class,
          toAabb(arena.boundsMin(), arena.boundsMax()))) {
        UUID entityArenaId = TrainingIsolation.getArenaId(entity);
        if (arena.arenaId().equals(entityArenaId)) {
          entityIds.add(entity.m_20148_());
        }
      }
    }

    for (UUID entityId : entityIds) {
      cleanupParticipant(server, level, entityId);
    }

    clearTemporaryTeamState(arena.temporaryTeamIdA());
    clearTemporaryTeamState(arena.temporaryTeamIdB());
    arena.clearRuntimeOwnership();
    arena.setCleanupNeeded(false);
  }

  /**
   * True only when the arena has at least one participant and none of them is found alive.
   * Entities that cannot be found count as dead.
   */
  private static boolean areAllParticipantsDead(MinecraftServer server, TrainingArenaInstance arena) {
    if (arena == null) {
      return false;
    }

    Set<UUID> allParticipants = new LinkedHashSet<>();
    allParticipants.addAll(arena.participantsA());
    allParticipants.addAll(arena.participantsB());
    if (allParticipants.isEmpty()) {
      return false;
    }

    ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
    if (level == null) {
      return false;
    }

    for (UUID entityId : allParticipants) {
      LivingEntity entity = findLivingEntity(server, level, entityId);
      if (entity != null && entity.m_6084_()) {
        return false;
      }
    }

    return true;
  }

  /**
   * True when at least one participant is alive and every living participant is both eligible for
   * the downed state and currently downed. A single living, non-downed mob keeps the episode
   * running.
   */
  private static boolean areAllParticipantsDowned(MinecraftServer server, TrainingArenaInstance arena) {
    if (arena == null) {
      return false;
    }

    Set<UUID> allParticipants = new LinkedHashSet<>();
    allParticipants.addAll(arena.participantsA());
    allParticipants.addAll(arena.participantsB());
    if (allParticipants.isEmpty()) {
      return false;
    }

    ServerLevel level = server != null ? server.m_129880_(arena.dimension()) : null;
    if (level == null) {
      return false;
    }

    boolean sawLiving = false;
    for (UUID entityId : allParticipants) {
      LivingEntity entity = findLivingEntity(server, level, entityId);
      if (entity == null || !entity.m_6084_()) {
        continue;
      }
      sawLiving = true;
      if (!com.weldalin.apexcore.downed.DownedManager.isEligible(entity)
          || !com.weldalin.apexcore.downed.DownedManager.isDowned(entity)) {
        return false;
      }
    }

    return sawLiving;
  }

  /**
   * Runtime marks are cleared by id even when the entity cannot be found. Players are unmarked and
   * unassigned but left in the world; other entities are removed.
   */
  private static void cleanupParticipant(MinecraftServer server, ServerLevel preferredLevel, UUID entityId) {
    if (entityId == null) {
      return;
    }

    TrainingIsolation.clearParticipantRuntime(entityId);
    LivingEntity living = findLivingEntity(server, preferredLevel, entityId);
    if (living == null) {
      return;
    }
    TrainingIsolation.clearParticipantMarks(living);
    TeamManager.unassign(living);
    if (living instanceof ServerPlayer) {
      return;
    }
    try {
      living.m_146870_();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Checks the preferred level first and then every other level, so entities that changed
   * dimension are still found. Non-living entities are treated as not found.
   */
  private static LivingEntity findLivingEntity(MinecraftServer server, ServerLevel preferredLevel, UUID entityId) {
    if (entityId == null) {
      return null;
    }

    if (preferredLevel != null) {
      Entity entity = preferredLevel.m_8791_(entityId);
      if (entity instanceof LivingEntity living) {
        return living;
      }
    }

    if (server == null) {
      return null;
    }

    for (ServerLevel level : server.m_129785_()) {
      if (preferredLevel != null && level.m_46472_().equals(preferredLevel.m_46472_())) {
        continue;
      }
      Entity entity = level.m_8791_(entityId);
      if (entity instanceof LivingEntity living) {
        return living;
      }
    }
    return null;
  }

  /**
   * Ids of zero or less mean no team was allocated and are ignored. Otherwise pings, orders and
   * the team (if empty) are cleared.
   */
  private static void clearTemporaryTeamState(Integer teamId) {
    if (teamId == null || teamId <= 0) {
      return;
    }
    TeamPingManager.clear(teamId);
    TeamOrders.clearRuntimeState(teamId);
    TeamManager.removeEmptyTeam(teamId);
  }

  /**
   * Picks at random, using the level's random, among every registered entity type with the gunner
   * tag. Only when none exists does it look up the fallback id. Either way, lastRuntimeError
   * records that the fallback path was taken.
   */
  private static EntityType<?> resolveTrainingParticipantType(
      ResourceLocation fallbackEntityTypeId,
      ServerLevel level) {
    if (level == null) {
      return null;
    }

    // Prefer any entity type tagged as a pillager gunner (dynamic, forge-tag based).
    List<EntityType<?>> gunnerTypes = new ArrayList<>();
    for (EntityType<?> type : net.minecraft.core.registries.BuiltInRegistries.f_256780_) {
      if (type == null) continue;
      try {
        if (type.m_204039_(com.weldalin.apexcore.downed.DownedManager.PILLAGER_GUNNER_TAG)) {
          gunnerTypes.add(type);
        }
      } catch (Throwable ignored) {
      }
    }
    if (!gunnerTypes.isEmpty()) {
      // With several tagged types, the two sides of one arena can get different types, because
      // each spawn draws independently.
      return gunnerTypes.get(level.f_46441_.m_188503_(gunnerTypes.size()));
    }

    EntityType<?> fallback = net.minecraft.core.registries.BuiltInRegistries.f_256780_
        .m_6612_(fallbackEntityTypeId)
        .orElse(null);
    if (fallback != null) {
      lastRuntimeError = "Training spawn warning: no forge:pillager_gunner entity found, using fallback entity type "
          + fallbackEntityTypeId + ".";
    } else {
      lastRuntimeError = "Training spawn failed: no forge:pillager_gunner entity and fallback type was missing.";
    }
    return fallback;
  }

  /**
   * Collects gun ids from the keys of the entry set the index lookup returns, picks one with the
   * mob's random, and builds the stack through the builder with an ammo count of 9999. Any failure
   * along the way records a warning and returns false without equipping anything.
   */
  private static boolean equipRandomTaczGun(Mob mob) {
    if (mob == null) {
      return false;
    }
    if (!initTaczGunReflection()) {
      lastRuntimeError = "Training spawn warning: TACZ reflection initialization failed.";
      return false;
    }

    List<ResourceLocation> candidates = new ArrayList<>();
    try {
      Object entries = taczTimelessApiGetAllCommonGunIndex.invoke(null);
      if (entries instanceof Set<?> set) {
        for (Object entry : set) {
          if (entry instanceof Map.Entry<?, ?> e) {
            Object key = e.getKey();
            if (key instanceof ResourceLocation gunId) {
              candidates.add(gunId);
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
    if (candidates.isEmpty()) {
      lastRuntimeError = "Training spawn warning: no valid TACZ gun ids were discovered.";
      return false;
    }

    ResourceLocation selectedGunId = candidates.get(mob.m_217043_().m_188503_(candidates.size()));
    ItemStack selected;
    try {
      Object builder = taczGunItemBuilderCreate.invoke(null);
      taczGunItemBuilderSetId.invoke(builder, selectedGunId);
      taczGunItemBuilderSetAmmoCount.invoke(builder, 9999);
      Object built = taczGunItemBuilderBuild.invoke(builder);
      if (!(built instanceof ItemStack stack) || stack.m_41619_()) {
        lastRuntimeError = "Training spawn warning: TACZ GunItemBuilder produced empty stack for " + selectedGunId + ".";
        return false;
      }
      selected = stack;
    } catch (Throwable t) {
      lastRuntimeError = "Training spawn warning: TACZ GunItemBuilder threw for " + selectedGunId + ".";
      return false;
    }
    mob.m_8061_(EquipmentSlot.MAINHAND, selected);
    mob.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
    return true;
  }

  /**
   * All nine lookups succeed together or all are cleared, so the null checks on the first branch
   * also reflect the first attempt's outcome.
   */
  private static boolean initTaczGunReflection() {
    if (taczGunReflectionInitTried) {
      return taczGunItemBuilderBuild != null && taczTimelessApiGetAllCommonGunIndex != null;
    }
    taczGunReflectionInitTried = true;
    try {
      taczIGunClass = Class.forName("com.tacz.guns.api.item.IGun");
      taczGunItemGetGunId = taczIGunClass.getMethod("getGunId", ItemStack.class);
      taczGunItemSetGunId = taczIGunClass.getMethod("setGunId", ItemStack.class, ResourceLocation.class);
      Class<?> timelessApi = Class.forName("com.tacz.guns.api.TimelessAPI");
      taczTimelessApiGetCommonGunIndex = timelessApi.getMethod("getCommonGunIndex", ResourceLocation.class);
      taczTimelessApiGetAllCommonGunIndex = timelessApi.getMethod("getAllCommonGunIndex");
      Class<?> builderCls = Class.forName("com.tacz.guns.api.item.builder.GunItemBuilder");
      taczGunItemBuilderCreate = builderCls.getMethod("create");
      taczGunItemBuilderSetId = builderCls.getMethod("setId", ResourceLocation.class);
      taczGunItemBuilderSetAmmoCount = builderCls.getMethod("setAmmoCount", int.class);
      taczGunItemBuilderBuild = builderCls.getMethod("build");
      return true;
    } catch (Throwable ignored) {
      taczIGunClass = null;
      taczGunItemGetGunId = null;
      taczGunItemSetGunId = null;
      taczTimelessApiGetCommonGunIndex = null;
      taczTimelessApiGetAllCommonGunIndex = null;
      taczGunItemBuilderCreate = null;
      taczGunItemBuilderSetId = null;
      taczGunItemBuilderSetAmmoCount = null;
      taczGunItemBuilderBuild = null;
      return false;
    }
  }

  
  /**
   * Searches a ±6 block window starting at the requested height, clamped to the build range, in
   * the order 0, +1, −1, +2, −2 and so on. Example from Y 64: 64, 65, 63, 66, 62. If nothing fits,
   * the requested position itself is returned.
   */
  private static BlockPos resolveSafeSpawn(ServerLevel level, BlockPos requestedPos) {
    if (level == null || requestedPos == null) {
      return requestedPos;
    }

    int minY = level.m_141937_();
    int maxY = level.m_151558_() - 2;
    int startY = Math.max(minY + 1, Math.min(maxY, requestedPos.m_123342_()));

    for (int dy = 0; dy <= 6; dy++) {
      BlockPos upward = findSafeSpawnAt(
          level,
          requestedPos.m_123341_(),
          startY + dy,
          requestedPos.m_123343_(),
          minY,
          maxY);
      if (upward != null) {
        return upward;
      }
      if (dy == 0) {
        continue;
      }
      BlockPos downward = findSafeSpawnAt(
          level,
          requestedPos.m_123341_(),
          startY - dy,
          requestedPos.m_123343_(),
          minY,
          maxY);
      if (downward != null) {
        return downward;
      }
    }

    return requestedPos;
  }

  /**
   * A feet position qualifies when the block below is solid floor and both the feet and head
   * blocks are open; Y must lie in (minY, maxY].
   */
  private static BlockPos findSafeSpawnAt(ServerLevel level, int x, int y, int z, int minY, int maxY) {
    if (y < minY + 1 || y > maxY) {
      return null;
    }

    BlockPos feet = new BlockPos(x, y, z);
    BlockPos floor = feet.m_7495_();
    BlockPos head = feet.m_7494_();
    if (!isSolidFloor(level, floor)) {
      return null;
    }
    if (!isOpenForSpawn(level, feet)) {
      return null;
    }
    if (!isOpenForSpawn(level, head)) {
      return null;
    }
    return feet;
  }

  /**
   * findSafeSpawnAt requires this check on the block below the feet; isOpenForSpawn covers the
   * feet and head.
   */
  private static boolean isSolidFloor(ServerLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    return !state.m_60795_() && state.m_280555_();
  }

  private static boolean isOpenForSpawn(ServerLevel level, BlockPos pos) {
    BlockState state = level.m_8055_(pos);
    return state.m_60795_() || state.m_60812_(level, pos).m_83281_();
  }

  /**
   * Walls are built one ring at ARENA_PARTITION_MARGIN outside the bounds, up to 12 blocks above
   * the structure top, switching to a second block state above the top. A floor layer goes one
   * below the base, with a second layer under it, across the whole enclosed square. Example:
   * bounds X 100..139 puts walls at X 92 and X 147.
   */
  private static void buildArenaPartition(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
    if (level == null || boundsMin == null || boundsMax == null) {
      return;
    }

    int wallMinX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN;
    int wallMaxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN;
    int wallMinZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN;
    int wallMaxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN;
    int baseY = Math.max(level.m_141937_(), boundsMin.m_123342_());
    int topY = Math.min(level.m_151558_() - 1, boundsMax.m_123342_() + ARENA_PARTITION_HEIGHT);

    BlockState partitionState = Blocks.f_50721_.m_49966_();
    BlockState transparentState = Blocks.f_50375_.m_49966_();
    int structureTopY = boundsMax.m_123342_();
    for (int y = baseY; y <= topY; y++) {
      BlockState wallState = y > structureTopY ? transparentState : partitionState;
      for (int x = wallMinX; x <= wallMaxX; x++) {
        level.m_7731_(new BlockPos(x, y, wallMinZ), wallState, 3);
        level.m_7731_(new BlockPos(x, y, wallMaxZ), wallState, 3);
      }
      // The Z-side loops skip the corner columns that the X loops already set.
      for (int z = wallMinZ + 1; z < wallMaxZ; z++) {
        level.m_7731_(new BlockPos(wallMinX, y, z), wallState, 3);
        level.m_7731_(new BlockPos(wallMaxX, y, z), wallState, 3);
      }
    }

    int floorY = baseY - 1;
    if (floorY >= level.m_141937_()) {
      BlockState floorState = Blocks.f_50440_.m_49966_();
      BlockState subfloorState = Blocks.f_50493_.m_49966_();
      for (int x = wallMinX; x <= wallMaxX; x++) {
        for (int z = wallMinZ; z <= wallMaxZ; z++) {
          level.m_7731_(new BlockPos(x, floorY, z), floorState, 3);
          if (floorY - 1 >= level.m_141937_()) {
            level.m_7731_(new BlockPos(x, floorY - 1, z), subfloorState, 3);
          }
        }
      }
    }
  }

  /**
   * Team names depend only on scenario id and side, so arenas that share a scenario produce the
   * same display name even though their team ids differ.
   */
  private static String buildTemporaryTeamName(TrainingArenaInstance arena, String side) {
    return "Training " + arena.scenario().scenarioId() + " " + side;
  }

  /**
   * Adds 1 to the max corner so the box covers the full max blocks; bounds 0..9 cover coordinates
   * 0.0 to 10.0.
   */
  private static net.minecraft.world.phys.AABB toAabb(BlockPos boundsMin, BlockPos boundsMax) {
    return new net.minecraft.world.phys.AABB(
        boundsMin.m_123341_(),
        boundsMin.m_123342_(),
        boundsMin.m_123343_(),
        boundsMax.m_123341_() + 1.0D,
        boundsMax.m_123342_() + 1.0D,
        boundsMax.m_123343_() + 1.0D);
  }

  /**
   * Any exception from the lookup is treated as a missing template, so buildArenas reports it and
   * skips the scenario.
   */
  private static net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate resolveTemplate(
      net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager templateManager,
      net.minecraft.resources.ResourceLocation structureId) {
    try {
      return templateManager.m_230407_(structureId).orElse(null);
    } catch (Throwable ignored) {
      return null;
    }
  }

  /**
   * Optionally clears the bounds first when strict reset is configured, then places the template
   * with default settings. An exception is treated the same as a failed placement.
   */
  private static boolean placeStructure(
      ServerLevel level,
      net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template,
      BlockPos placementOrigin,
      BlockPos boundsMin,
      BlockPos boundsMax) {
    if (level == null || template == null || placementOrigin == null) {
      return false;
    }

    if (TeamConfig.COMMON.trainingStrictStructureReset.get()) {
      clearBounds(level, boundsMin, boundsMax);
    }

    net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings =
        new net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings();
    try {
      return template.m_230328_(level, placementOrigin, placementOrigin, settings, level.f_46441_, 2);
    } catch (Throwable ignored) {
      return false;
    }
  }

  /**
   * Overwrites every block in the bounds one by one; a 40×20×40 box means 32,000 block updates. It
   * runs only when strict reset is enabled.
   */
  private static void clearBounds(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
    if (level == null || boundsMin == null || boundsMax == null) {
      return;
    }
    for (int x = boundsMin.m_123341_(); x <= boundsMax.m_123341_(); x++) {
      for (int y = boundsMin.m_123342_(); y <= boundsMax.m_123342_(); y++) {
        for (int z = boundsMin.m_123343_(); z <= boundsMax.m_123343_(); z++) {
          level.m_7731_(new BlockPos(x, y, z), Blocks.f_50016_.m_49966_(), 3);
        }
      }
    }
  }

  /**
   * Finds a spawn position for one side of the arena.
   *
   * Picks one of three strategies at random: the edge of the grass platform around the
   * structure, the structure interior at floor level, or the grass strip beside the structure.
   * If that fails, falls back to the grass platform edge and then to a full scan.
   */
  private static BlockPos findDerivedSpawn(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      boolean negativeSide) {
    // The margin is ARENA_PARTITION_MARGIN, because buildArenaPartition lays the grass floor over
    // exactly that ring.
    if (level == null || boundsMin == null || boundsMax == null) {
      // Null inputs give no spawn, so buildArenas marks the arena invalid.
      return null;
    }

    // Expand bounds to include the grass platform (structure + 8 block margin)
    int grassMinX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN;
    int grassMaxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN;
    int grassMinZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN;
    int grassMaxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN;
    
    // The grass platform is one block below the structure floor
    int grassY = boundsMin.m_123342_() - 1;

    // Determine if we should split along X or Z axis
    boolean useX = (grassMaxX - grassMinX) >= (grassMaxZ - grassMinZ);
    
    // Integer midpoint of the grass ring; it is the first offset tried by the edge scan.
    int centerX = (grassMinX + grassMaxX) / 2;
    int centerZ = (grassMinZ + grassMaxZ) / 2;

    LOGGER.debug("[TrainingArena] Finding spawn on grass platform: grass=[{},{}] to [{},{}] (Y={}), side={}",
        grassMinX, grassMinZ, grassMaxX, grassMaxZ, grassY, negativeSide ? "negative" : "positive");

    // Pick a spawn strategy at random
    int spawnType = level.m_213780_().m_188503_(3); // 0, 1, or 2
    BlockPos candidate = null;

    // Each call draws independently, so sides A and B of one arena can use different strategies.
    switch (spawnType) {
      case 0: // Spawn on grass platform at the edge of structure
        LOGGER.debug("[TrainingArena] Trying grass platform edge spawn (type=0)");
        candidate = findGrassPlatformEdgeSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, 
            grassY, negativeSide, useX, centerX, centerZ);
        if (candidate != null) {
          LOGGER.info("[TrainingArena] Spawned on grass EDGE at {} (side={})", candidate, negativeSide ? "A" : "B");
        }
        break;
        
      case 1: // Spawn inside structure at floor level
        LOGGER.debug("[TrainingArena] Trying inside-structure spawn (type=1)");
        candidate = findStructureInteriorSpawn(level, boundsMin, boundsMax, negativeSide);
        if (candidate != null) {
          LOGGER.info("[TrainingArena] Spawned INSIDE structure at {} (side={})", candidate, negativeSide ? "A" : "B");
        }
        break;
        
      case 2: // Spawn on the grass strip beside the structure
        LOGGER.debug("[TrainingArena] Trying middle grass spawn (type=2)");
        candidate = findGrassPlatformMiddleSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, 
            grassY, boundsMin, boundsMax, negativeSide);
        if (candidate != null) {
          LOGGER.info("[TrainingArena] Spawned on grass MIDDLE at {} (side={})", candidate, negativeSide ? "A" : "B");
        }
        break;
    }

    // If preferred strategy failed, try fallbacks in order
    if (candidate == null) {
      // The edge strategy is retried even if it was the one just drawn; it rescans the same
      // positions.
      LOGGER.debug("[TrainingArena] Randomized spawn failed, falling back to grass edge");
      candidate = findGrassPlatformEdgeSpawn(level, grassMinX, grassMaxX, grassMinZ, grassMaxZ, 
          grassY, negativeSide, useX, centerX, centerZ);
    }
    if (candidate == null) {
      LOGGER.debug("[TrainingArena] Grass edge fallback failed, trying full arena scan");
      candidate = findAnyValidSpawnInArena(level, boundsMin, boundsMax);
    }

    if (candidate == null) {
      LOGGER.warn("[TrainingArena] FAILED to find spawn position for bounds [{},{}] to [{},{}] (Y={}-{}), side={}",
          boundsMin.m_123341_(), boundsMin.m_123343_(),
          boundsMax.m_123341_(), boundsMax.m_123343_(),
          boundsMin.m_123342_(), boundsMax.m_123342_(),
          negativeSide ? "negative" : "positive");
    } else {
      LOGGER.debug("[TrainingArena] Found spawn at {} for side {}", candidate, negativeSide ? "negative" : "positive");
    }
    return candidate;
  }

  /**
   * Scans square rings outward from the structure center, radius 0, 1, 2 and so on, skipping ring
   * interiors. Radius 1 therefore visits only the 8 cells around the center. Only columns within
   * the bounds widened by 4 are checked, in the band just above the grass level.
   */
  private static BlockPos findAnyValidSpawnInArena(ServerLevel level, BlockPos boundsMin, BlockPos boundsMax) {
    int expandedMinX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN / 2;
    int expandedMaxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN / 2;
    int expandedMinZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN / 2;
    int expandedMaxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN / 2;
    int grassLevel = boundsMin.m_123342_() - 1;
    int expandedMinY = grassLevel;
    int expandedMaxY = grassLevel + 2;

    LOGGER.debug("[TrainingArena] Full scan (grass level only): X=[{},{}] Z=[{},{}] Y=[{},{}]",
        expandedMinX, expandedMaxX, expandedMinZ, expandedMaxZ, expandedMinY, expandedMaxY);

    int centerX = (boundsMin.m_123341_() + boundsMax.m_123341_()) / 2;
    int centerZ = (boundsMin.m_123343_() + boundsMax.m_123343_()) / 2;
    int maxRadius = Math.max(expandedMaxX - expandedMinX, expandedMaxZ - expandedMinZ) / 2;

    for (int radius = 0; radius <= maxRadius; radius++) {
      for (int x = centerX - radius; x <= centerX + radius; x++) {
        for (int z = centerZ - radius; z <= centerZ + radius; z++) {
          // Skips cells strictly inside the current ring, because earlier radii already checked
          // them.
          if (radius > 0 && x > centerX - radius && x < centerX + radius
              && z > centerZ - radius && z < centerZ + radius) {
            continue;
          }
          if (x < expandedMinX || x > expandedMaxX || z < expandedMinZ || z > expandedMaxZ) {
            continue;
          }
          BlockPos candidate = findValidSpawnColumn(level, x, z, expandedMinY, expandedMaxY);
          if (candidate != null) {
            LOGGER.debug("[TrainingArena] Found spawn at {} in full scan", candidate);
            return candidate;
          }
        }
      }
    }

    return null;
  }

  /**
   * Scans along the X axis for valid spawn positions.
   */
  private static BlockPos findDerivedSpawnAlongX(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      int startX,
      int endX,
      int stepX,
      int centerZ) {
    // Each X step tries Z columns closest to the center first, using orderedOffsets, searching
    // heights across the full bounds.
    int maxOffset = Math.max(centerZ - boundsMin.m_123343_(), boundsMax.m_123343_() - centerZ);
    for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
      for (int z : orderedOffsets(centerZ, boundsMin.m_123343_(), boundsMax.m_123343_(), maxOffset)) {
        BlockPos candidate = findValidSpawnColumn(level, x, z, boundsMin.m_123342_(), boundsMax.m_123342_());
        if (candidate != null) {
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Scans along the Z axis for valid spawn positions.
   */
  private static BlockPos findDerivedSpawnAlongZ(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      int centerX,
      int startZ,
      int endZ,
      int stepZ) {
    // Mirror of the X scan with the axes swapped: each Z step orders X columns from the center
    // outward.
    int maxOffset = Math.max(centerX - boundsMin.m_123341_(), boundsMax.m_123341_() - centerX);
    for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
      for (int x : orderedOffsets(centerX, boundsMin.m_123341_(), boundsMax.m_123341_(), maxOffset)) {
        BlockPos candidate = findValidSpawnColumn(level, x, z, boundsMin.m_123342_(), boundsMax.m_123342_());
        if (candidate != null) {
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Scans up to 8 blocks inward from this side's edge of the expanded bounds for a grass
   * block near the center line, returning the position above it.
   */
  private static BlockPos findGrassPlatformSpawn(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      boolean negativeSide,
      int centerCoord,
      boolean useX) {
    // Walks at most 9 columns inward from this side's widened edge. At each one it tries 9
    // positions across the center line in the order 0, −1, +1, −2, +2 … +4, so the cross-axis
    // search covers center −4 to center +4.
    int expandedMinX = boundsMin.m_123341_() - ARENA_PARTITION_MARGIN / 2;
    int expandedMaxX = boundsMax.m_123341_() + ARENA_PARTITION_MARGIN / 2;
    int expandedMinZ = boundsMin.m_123343_() - ARENA_PARTITION_MARGIN / 2;
    int expandedMaxZ = boundsMax.m_123343_() + ARENA_PARTITION_MARGIN / 2;
    int grassLevel = boundsMin.m_123342_() - 1;
    int expandedMinY = grassLevel;
    int expandedMaxY = grassLevel + 2;

    if (useX) {
      int startX = negativeSide ? expandedMinX : expandedMaxX;
      int endX = negativeSide ? Math.min(startX + 8, expandedMaxX) : Math.max(startX - 8, expandedMinX);
      int stepX = negativeSide ? 1 : -1;
      for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
        // Alternate around the center: 0, -1, +1, -2, +2, ...
        for (int zOffset = 0; zOffset <= 8; zOffset++) {
          // Even offsets go positive and odd ones negative: offset 3 gives −2 and offset 4 gives
          // +2.
          int zPos = centerCoord + (zOffset % 2 == 0 ? zOffset / 2 : -(zOffset / 2 + 1));
          if (zPos < expandedMinZ || zPos > expandedMaxZ) {
            continue;
          }
          BlockPos spawnPos = findGrassBlock(level, x, zPos, expandedMinY, expandedMaxY);
          if (spawnPos != null) {
            return spawnPos.m_7494_();
          }
        }
      }
    } else {
      int startZ = negativeSide ? expandedMinZ : expandedMaxZ;
      int endZ = negativeSide ? Math.min(startZ + 8, expandedMaxZ) : Math.max(startZ - 8, expandedMinZ);
      int stepZ = negativeSide ? 1 : -1;
      for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
        // Alternate around the center: 0, -1, +1, -2, +2, ...
        for (int xOffset = 0; xOffset <= 8; xOffset++) {
          int xPos = centerCoord + (xOffset % 2 == 0 ? xOffset / 2 : -(xOffset / 2 + 1));
          if (xPos < expandedMinX || xPos > expandedMaxX) {
            continue;
          }
          BlockPos spawnPos = findGrassBlock(level, xPos, z, expandedMinY, expandedMaxY);
          if (spawnPos != null) {
            return spawnPos.m_7494_();
          }
        }
      }
    }
    return null;
  }

  /**
   * Finds a spawn position near this side's outer edge of the grass platform,
   * scanning outward from the center line.
   */
  private static BlockPos findGrassPlatformEdgeSpawn(
      ServerLevel level,
      int grassMinX,
      int grassMaxX,
      int grassMinZ,
      int grassMaxZ,
      int grassY,
      boolean negativeSide,
      boolean useX,
      int centerX,
      int centerZ) {
    
    // Define edge margin from the absolute edge (keep mobs 2+ blocks from grass edge)
    int edgeMargin = 2;
    
    if (useX) {
      // Spawn on the edge perpendicular to X-axis
      // negativeSide (side A) spawns at the grassMinX edge
      // positive side (side B) spawns at the grassMaxX edge
      int spawnX = negativeSide ? (grassMinX + edgeMargin) : (grassMaxX - edgeMargin);
      
      // Scan along Z, alternating around the center: 0, -1, +1, -2, +2, ...
      int zRange = (grassMaxZ - grassMinZ) / 2 - edgeMargin;
      for (int zOffset = 0; zOffset <= zRange; zOffset++) {
        int z = centerZ + (zOffset % 2 == 0 ? zOffset / 2 : -(zOffset / 2 + 1));
        
        // Keeps candidates at least 2 blocks from the cross-axis grass edges as well.
        if (z < grassMinZ + edgeMargin || z > grassMaxZ - edgeMargin) {
          continue;
        }
        
        BlockPos floorPos = new BlockPos(spawnX, grassY, z);
        BlockPos spawnPos = floorPos.m_7494_(); // Spawn position (feet at grassY + 1)
        BlockPos headPos = spawnPos.m_7494_();
        
        if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
          LOGGER.debug("[TrainingArena] Found grass edge spawn at X edge [{},{}]", spawnX, z);
          return spawnPos;
        }
      }
    } else {
      // Spawn on the edge perpendicular to Z-axis
      // negativeSide (side A) spawns at the grassMinZ edge
      // positive side (side B) spawns at the grassMaxZ edge
      int spawnZ = negativeSide ? (grassMinZ + edgeMargin) : (grassMaxZ - edgeMargin);
      
      // Scan along X, alternating around the center: 0, -1, +1, -2, +2, ...
      int xRange = (grassMaxX - grassMinX) / 2 - edgeMargin;
      for (int xOffset = 0; xOffset <= xRange; xOffset++) {
        int x = centerX + (xOffset % 2 == 0 ? xOffset / 2 : -(xOffset / 2 + 1));
        
        if (x < grassMinX + edgeMargin || x > grassMaxX - edgeMargin) {
          continue;
        }
        
        BlockPos floorPos = new BlockPos(x, grassY, spawnZ);
        BlockPos spawnPos = floorPos.m_7494_(); // Spawn position (feet at grassY + 1)
        BlockPos headPos = spawnPos.m_7494_();
        
        if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
          LOGGER.debug("[TrainingArena] Found grass edge spawn at Z edge [{},{}]", x, spawnZ);
          return spawnPos;
        }
      }
    }
    
    return null;
  }

  /**
   * Checks if a position is valid for grass/dirt spawning.
   */
  private static boolean isValidGrassSpawn(ServerLevel level, BlockPos floorPos, BlockPos spawnPos, BlockPos headPos) {
    // Either condition on the floor block is enough. The spawn and head positions must both pass
    // the level's emptiness check.
    BlockState floorState = level.m_8055_(floorPos);
    boolean isGrassOrDirt = floorState.m_60713_(Blocks.f_50440_) ||  // grass
                           floorState.m_60713_(Blocks.f_50493_);     // dirt
    boolean isSolid = !floorState.m_60795_() && floorState.m_280555_();
    boolean hasAirAbove = level.m_46859_(spawnPos) && level.m_46859_(headPos);
    
    return (isGrassOrDirt || isSolid) && hasAirAbove;
  }

  /**
   * Finds a spawn position INSIDE the structure at floor level,
   * probing from near this side's end of the structure.
   */
  private static BlockPos findStructureInteriorSpawn(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      boolean negativeSide) {
    
    // Determine structure orientation
    boolean useX = (boundsMax.m_123341_() - boundsMin.m_123341_()) >= (boundsMax.m_123343_() - boundsMin.m_123343_());
    
    // The probe starts at most 2 blocks from this side's end, nearer for small structures.
    // Example: width 40 gives quarter 10 and a start at min + 2; width 6 gives quarter 1 and a
    // start at min + 1. Five columns are scanned inward.
    int centerX = (boundsMin.m_123341_() + boundsMax.m_123341_()) / 2;
    int centerZ = (boundsMin.m_123343_() + boundsMax.m_123343_()) / 2;
    int floorY = boundsMin.m_123342_();
    int maxY = floorY + 4;

    if (useX) {
      // Structure is wider on X-axis
      // Negative side (A) probes from near minX, positive side (B) from near maxX
      int quarterX = (boundsMax.m_123341_() - boundsMin.m_123341_()) / 4;
      int probeStartX = negativeSide ?
          Math.min(boundsMin.m_123341_() + 2, boundsMin.m_123341_() + quarterX) :
          Math.max(boundsMax.m_123341_() - 2, boundsMax.m_123341_() - quarterX);
      
      int endX = negativeSide ? probeStartX + 4 : probeStartX - 4;
      int stepX = negativeSide ? 1 : -1;
      
      return findSpawnAtFloorLevelX(level, boundsMin, boundsMax, probeStartX, endX, stepX, centerZ, floorY, maxY);
    } else {
      // Structure is wider on Z-axis
      int quarterZ = (boundsMax.m_123343_() - boundsMin.m_123343_()) / 4;
      int probeStartZ = negativeSide ?
          Math.min(boundsMin.m_123343_() + 2, boundsMin.m_123343_() + quarterZ) :
          Math.max(boundsMax.m_123343_() - 2, boundsMax.m_123343_() - quarterZ);
      
      int endZ = negativeSide ? probeStartZ + 4 : probeStartZ - 4;
      int stepZ = negativeSide ? 1 : -1;
      
      return findSpawnAtFloorLevelZ(level, boundsMin, boundsMax, centerX, probeStartZ, endZ, stepZ, floorY, maxY);
    }
  }

  /**
   * Scans along X for floor-level spawn positions inside structure.
   */
  private static BlockPos findSpawnAtFloorLevelX(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      int startX,
      int endX,
      int stepX,
      int centerZ,
      int floorY,
      int maxY) {
    
    // Each X step tries Z columns from the center outward. Heights run from the structure floor to
    // 4 above it, widened further by findValidSpawnColumn.
    int maxOffset = Math.max(centerZ - boundsMin.m_123343_(), boundsMax.m_123343_() - centerZ);
    
    for (int x = startX; stepX > 0 ? x <= endX : x >= endX; x += stepX) {
      for (int z : orderedOffsets(centerZ, boundsMin.m_123343_(), boundsMax.m_123343_(), maxOffset)) {
        BlockPos candidate = findValidSpawnColumn(level, x, z, floorY, maxY);
        if (candidate != null) {
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Scans along Z for floor-level spawn positions inside structure.
   */
  private static BlockPos findSpawnAtFloorLevelZ(
      ServerLevel level,
      BlockPos boundsMin,
      BlockPos boundsMax,
      int centerX,
      int startZ,
      int endZ,
      int stepZ,
      int floorY,
      int maxY) {
    
    // Mirror of the X floor-level scan: each Z step orders X columns outward from the center.
    int maxOffset = Math.max(centerX - boundsMin.m_123341_(), boundsMax.m_123341_() - centerX);
    
    for (int z = startZ; stepZ > 0 ? z <= endZ : z >= endZ; z += stepZ) {
      for (int x : orderedOffsets(centerX, boundsMin.m_123341_(), boundsMax.m_123341_(), maxOffset)) {
        BlockPos candidate = findValidSpawnColumn(level, x, z, floorY, maxY);
        if (candidate != null) {
          return candidate;
        }
      }
    }
    return null;
  }

  /**
   * Finds a random spawn position on the grass strip between this side's platform edge
   * and the structure, outside the structure bounds.
   */
  private static BlockPos findGrassPlatformMiddleSpawn(
      ServerLevel level,
      int grassMinX,
      int grassMaxX,
      int grassMinZ,
      int grassMaxZ,
      int grassY,
      BlockPos boundsMin,
      BlockPos boundsMax,
      boolean negativeSide) {
    
    // Always splits along X, whatever the structure's orientation. Side A picks X between the
    // grass edge and just before the structure's min X; side B picks from the structure's max X
    // outward. Up to 20 random tries, with Z drawn from grassMinZ up to but not including
    // grassMaxZ.
    int structureMinX = boundsMin.m_123341_();
    int structureMaxX = boundsMax.m_123341_();
    int structureMinZ = boundsMin.m_123343_();
    int structureMaxZ = boundsMax.m_123343_();
    
    for (int attempt = 0; attempt < 20; attempt++) {
      int x, z;
      
      if (negativeSide) {
        // Negative side: strip below the structure's min X
        x = grassMinX + level.m_213780_().m_188503_(Math.max(1, structureMinX - grassMinX));
        z = grassMinZ + level.m_213780_().m_188503_(grassMaxZ - grassMinZ);
      } else {
        // Positive side: strip from the structure's max X outward
        x = structureMaxX + level.m_213780_().m_188503_(Math.max(1, grassMaxX - structureMaxX));
        z = grassMinZ + level.m_213780_().m_188503_(grassMaxZ - grassMinZ);
      }
      
      // Make sure we're not inside the structure bounds
      if (x >= structureMinX && x <= structureMaxX && z >= structureMinZ && z <= structureMaxZ) {
        continue;
      }
      
      BlockPos floorPos = new BlockPos(x, grassY, z);
      BlockPos spawnPos = floorPos.m_7494_();
      BlockPos headPos = spawnPos.m_7494_();
      
      if (isValidGrassSpawn(level, floorPos, spawnPos, headPos)) {
        return spawnPos;
      }
    }
    
    return null;
  }

  /**
   * First pass: the topmost block in the range that is solid, has two passing blocks above, and is
   * one of the three preferred types. Second pass: the topmost block that meets only the first two
   * conditions. Returns the surface block, not the position above it.
   */
  private static BlockPos findGrassBlock(ServerLevel level, int x, int z, int minY, int maxY) {
    // Scan from top to bottom to find the topmost preferred block
    for (int y = maxY; y >= minY; y--) {
      BlockPos pos = new BlockPos(x, y, z);
      BlockPos above1 = pos.m_7494_();
      BlockPos above2 = above1.m_7494_();
      
      BlockState state = level.m_8055_(pos);
      boolean isSolid = !state.m_60795_() && state.m_280296_();
      boolean hasAirAbove = level.m_46859_(above1) && level.m_46859_(above2);
      boolean isPreferred = state.m_60713_(Blocks.f_50440_) ||  // grass
                           state.m_60713_(Blocks.f_50493_) ||   // dirt
                           state.m_60713_(Blocks.f_50069_);     // stone
      
      if (isSolid && hasAirAbove && isPreferred) {
        return pos;
      }
    }
    
    // If no preferred block found, fall back to any solid block with air above
    for (int y = maxY; y >= minY; y--) {
      BlockPos pos = new BlockPos(x, y, z);
      BlockPos above1 = pos.m_7494_();
      BlockPos above2 = above1.m_7494_();
      
      BlockState state = level.m_8055_(pos);
      boolean isSolid = !state.m_60795_() && state.m_280296_();
      boolean hasAirAbove = level.m_46859_(above1) && level.m_46859_(above2);
      
      if (isSolid && hasAirAbove) {
        return pos;
      }
    }
    
    return null;
  }

  /**
   * Widens the requested Y range to 3 below and 4 above, clamped to the build limits, then returns
   * the highest feet position that passes findSafeSpawnAt. Example: range 64..66 searches 61..70
   * and tries feet at Y 70 down to 62.
   */
  private static BlockPos findValidSpawnColumn(ServerLevel level, int x, int z, int minY, int maxY) {
    int searchMinY = Math.max(level.m_141937_(), minY - 3);
    int searchMaxY = Math.min(level.m_151558_() - 2, maxY + SPAWN_PROBE_INWARD_MARGIN + 2);
    for (int y = searchMaxY; y >= searchMinY + 1; y--) {
      BlockPos candidate = findSafeSpawnAt(level, x, y, z, searchMinY, searchMaxY + 1);
      if (candidate != null) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Lists coordinates from the center outward, positive before negative, clipped to [min, max]
   * without duplicates. Example: center 5, range 3..7, maxOffset 2 gives [5, 6, 4, 7, 3].
   */
  private static List<Integer> orderedOffsets(int center, int min, int max, int maxOffset) {
    List<Integer> ordered = new ArrayList<>();
    for (int offset = 0; offset <= maxOffset; offset++) {
      int positive = center + offset;
      if (positive >= min && positive <= max && !ordered.contains(positive)) {
        ordered.add(positive);
      }
      if (offset == 0) {
        continue;
      }
      int negative = center - offset;
      if (negative >= min && negative <= max && !ordered.contains(negative)) {
        ordered.add(negative);
      }
    }
    return ordered;
  }

  private static BlockPos offset(BlockPos origin, BlockPos offset) {
    return origin.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
  }

  /**
   * Per-axis minimum, so the result is a valid lower corner even when inputs were given in mixed
   * order.
   */
  private static BlockPos min(BlockPos first, BlockPos second) {
    return new BlockPos(
        Math.min(first.m_123341_(), second.m_123341_()),
        Math.min(first.m_123342_(), second.m_123342_()),
        Math.min(first.m_123343_(), second.m_123343_()));
  }

  private static BlockPos max(BlockPos first, BlockPos second) {
    return new BlockPos(
        Math.max(first.m_123341_(), second.m_123341_()),
        Math.max(first.m_123342_(), second.m_123342_()),
        Math.max(first.m_123343_(), second.m_123343_()));
  }

  /**
   * Every chunk in the inclusive rectangle spanned by the bounds, in X-then-Z insertion order. It
   * is stored on the arena and copied into FORCED_CHUNKS.
   */
  private static Set<net.minecraft.world.level.ChunkPos> computeCoveredChunks(
      BlockPos boundsMin,
      BlockPos boundsMax) {
    Set<net.minecraft.world.level.ChunkPos> chunks = new LinkedHashSet<>();
    int minChunkX = net.minecraft.core.SectionPos.m_123171_(boundsMin.m_123341_());
    int maxChunkX = net.minecraft.core.SectionPos.m_123171_(boundsMax.m_123341_());
    int minChunkZ = net.minecraft.core.SectionPos.m_123171_(boundsMin.m_123343_());
    int maxChunkZ = net.minecraft.core.SectionPos.m_123171_(boundsMax.m_123343_());

    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        chunks.add(new net.minecraft.world.level.ChunkPos(chunkX, chunkZ));
      }
    }
    return chunks;
  }

  /**
   * Puts a chest item tagged with shield values on the entity. Core level follows the number of
   * 25-point steps the shield needs, rounded up. Examples: 25 gives 1 step and level 0; 60 gives 3
   * steps and level 2; 101 gives 5 steps and level 3; 126 or more gives level 4. Zero or negative
   * amounts equip nothing.
   */
  private static void equipShieldArmor(LivingEntity entity, int shieldAmount) {
    if (entity == null || shieldAmount <= 0) {
      return;
    }
    
    try {
      int shieldPreLevel = 25;
      int requiredMultiplier = (shieldAmount + shieldPreLevel - 1) / shieldPreLevel;
      
      int coreLevel;
      switch (requiredMultiplier) {
        case 1: coreLevel = 0; break;
        case 2: coreLevel = 1; break;
        case 3:
        case 4: coreLevel = 2; break;
        case 5: coreLevel = 3; break;
        default: coreLevel = 4; break;
      }
      
      net.minecraft.world.item.ItemStack chestplate = new net.minecraft.world.item.ItemStack(
          net.minecraft.world.item.Items.f_42481_);
      
      net.minecraft.nbt.CompoundTag tag = chestplate.m_41784_();
      tag.m_128405_("core_level", coreLevel);
      tag.m_128350_("shield_max", shieldAmount);
      tag.m_128350_("shield_value", shieldAmount);
      
      // Replaces whatever was in the chest slot; any exception here is logged rather than
      // rethrown, so a failed equip does not abort the spawn.
      entity.m_8061_(net.minecraft.world.entity.EquipmentSlot.CHEST, chestplate);
      
      LOGGER.info("[TrainingArena] Equipped {} with shield-compatible netherite chestplate (core_level={}, shield={})",
          entity.m_7755_().getString(), coreLevel, shieldAmount);
    } catch (Exception e) {
      LOGGER.warn("[TrainingArena] Failed to equip shield armor to {}: {}", 
          entity.m_7755_().getString(), e.getMessage());
    }
  }


}
