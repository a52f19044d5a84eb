package com.weldalin.apexcore.training;

import com.weldalin.apexcore.cortex.player.EpisodeOutcome;
import com.weldalin.apexcore.cortex.player.PlayerSession;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.orders.TeamPingManager;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Lets real players fight in training arenas. A player who joins takes side A of a free arena
 * (TrainingArenaManager.prepareArenaWithPlayer spawns side B); when every arena is busy the player
 * waits at the training hub, and TrainingArenaManager hands arenas finishing an episode back as
 * BUILT while anyone waits. The player's episode ends on leave, logout, death, the scenario timeout
 * or when side B is down; the arena is then cleared and the player goes back to where they joined
 * from, with their health and team as before. All calls come from the server thread.
 */
public final class PlayerArenaManager {
    /** The player before joining: restored when they leave. */
    private record Origin(ResourceKey<Level> dimension, double x, double y, double z, float yRot, float xRot,
            double maxHealth, float health, int teamId, TeamRole role) {}

    private record Entry(UUID arenaId, Origin origin, long startGameTime) {}

    private static final Map<UUID, Entry> IN_ARENA = new LinkedHashMap<>();
    private static final Map<UUID, Origin> QUEUE = new LinkedHashMap<>();
    /** Players who died in an arena; they are sent back once alive again (after the respawn). */
    private static final Map<UUID, Origin> PENDING_RETURN = new LinkedHashMap<>();

    private PlayerArenaManager() {}

    public static boolean isPlayerInArena(ServerPlayer player) {
        return player != null && IN_ARENA.containsKey(player.m_20148_());
    }

    public static boolean isInQueue(ServerPlayer player) {
        return player != null && QUEUE.containsKey(player.m_20148_());
    }

    public static boolean hasQueuedPlayers() {
        return !QUEUE.isEmpty();
    }

    /** Null on success: the player is in an arena, or queued at the hub when all are busy. */
    public static String tryJoinArena(ServerPlayer player) {
        UUID id = player.m_20148_();
        if (IN_ARENA.containsKey(id)) {
            return "You are already in a training arena. Use /tmtrain leave first.";
        }
        if (QUEUE.containsKey(id)) {
            return "You are already queued for a training arena.";
        }
        if (TrainingArenaManager.getBuiltArenas().stream().noneMatch(a -> a.isValid() && a.hasBuildMetadata())) {
            return "No training arenas are built. Use /tmtrain build first.";
        }
        PENDING_RETURN.remove(id);
        Origin origin = capture(player);
        TrainingArenaInstance arena = findFreeArena();
        if (arena != null) {
            return startEpisode(player.m_20194_(), player, arena, origin);
        }
        QUEUE.put(id, origin);
        sendToHub(player.m_20194_(), player);
        player.m_213846_(Component.m_237113_("All training arenas are busy; you are number " + QUEUE.size()
                + " in the queue."));
        return null;
    }

    /** /tmtrain leave: a player in an arena left it alive, which counts as a full episode. */
    public static void leaveTraining(ServerPlayer player) {
        if (isPlayerInArena(player)) {
            leaveArena(player, EpisodeOutcome.TIMEOUT);
        } else {
            leaveQueue(player);
        }
    }

    public static void leaveArena(ServerPlayer player, EpisodeOutcome outcome) {
        Entry entry = player == null ? null : IN_ARENA.remove(player.m_20148_());
        if (entry == null) {
            return;
        }
        PlayerSession session = PlayerSession.remove(player.m_20148_());
        if (session != null) {
            session.commit(outcome);
        }
        endEpisode(player.m_20194_(), player, entry);
        restore(player.m_20194_(), player, entry.origin());
    }

    public static void leaveQueue(ServerPlayer player) {
        Origin origin = player == null ? null : QUEUE.remove(player.m_20148_());
        if (origin != null) {
            restore(player.m_20194_(), player, origin);
        }
    }

    /** The arena is cleared now; the player is sent back once respawned. */
    public static void onPlayerDeath(ServerPlayer player) {
        Entry entry = IN_ARENA.remove(player.m_20148_());
        if (entry == null) {
            return;
        }
        endEpisode(player.m_20194_(), player, entry);
        PENDING_RETURN.put(player.m_20148_(), entry.origin());
    }

    public static void onServerTick() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (UUID id : List.copyOf(PENDING_RETURN.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player != null && player.m_6084_()) {
                restore(server, player, PENDING_RETURN.remove(id));
            }
        }
        for (Map.Entry<UUID, Entry> e : List.copyOf(IN_ARENA.entrySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(e.getKey());
            if (player != null) {
                checkEpisodeEnd(server, player, e.getValue());
            }
        }
        for (UUID id : List.copyOf(QUEUE.keySet())) {
            ServerPlayer player = server.m_6846_().m_11259_(id);
            if (player == null) {
                QUEUE.remove(id);
                continue;
            }
            TrainingArenaInstance arena = findFreeArena();
            if (arena == null) {
                break;
            }
            Origin origin = QUEUE.remove(id);
            String error = startEpisode(server, player, arena, origin);
            player.m_213846_(Component.m_237113_(error != null ? error : "A training arena is free. Fight the enemies!"));
        }
    }

    /** Ends the episode on timeout, or when side B is dead or gone (an arena reset clears it too). */
    private static void checkEpisodeEnd(MinecraftServer server, ServerPlayer player, Entry entry) {
        TrainingArenaInstance arena = TrainingArenaManager.getArena(entry.arenaId());
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        boolean enemiesDown = level == null || arena.participantsB().stream()
                .noneMatch(id -> level.m_8791_(id) instanceof LivingEntity living && living.m_6084_());
        boolean timedOut = level != null
                && level.m_46467_() - entry.startGameTime() >= arena.scenario().timeoutTicks();
        if (enemiesDown || timedOut) {
            player.m_213846_(Component.m_237113_(enemiesDown
                    ? "Training episode over: the enemies are down."
                    : "Training episode over: time is up."));
            leaveArena(player, EpisodeOutcome.TIMEOUT);
        }
    }

    /** Valid, built, idle and not held by evaluation, a player or a running episode. */
    private static TrainingArenaInstance findFreeArena() {
        for (TrainingArenaInstance arena : TrainingArenaManager.getBuiltArenas()) {
            if (arena.isValid() && arena.hasBuildMetadata()
                    && arena.state() == TrainingArenaInstance.State.BUILT
                    && !arena.hasRuntimeOwnership()
                    && !arena.isReservedForEvaluation()) {
                return arena;
            }
        }
        return null;
    }

    /**
     * The reservation makes TrainingArenaManager hand the arena straight back should start()
     * activate it while the player is inside.
     */
    private static String startEpisode(MinecraftServer server, ServerPlayer player, TrainingArenaInstance arena,
            Origin origin) {
        ServerLevel level = server.m_129880_(arena.dimension());
        if (level == null) {
            return "The training arena's dimension is not loaded.";
        }
        arena.setReservedForPlayer(true);
        Entry entry = new Entry(arena.arenaId(), origin, level.m_46467_());
        IN_ARENA.put(player.m_20148_(), entry);
        if (!TrainingArenaManager.prepareArenaWithPlayer(server, arena, player)) {
            IN_ARENA.remove(player.m_20148_());
            endEpisode(server, player, entry);
            restore(server, player, origin);
            String error = TrainingArenaManager.getLastRuntimeError();
            return error != null ? error : "The training arena could not be prepared.";
        }
        BlockPos spawn = arena.spawnPosA();
        BlockPos facing = arena.spawnPosB();
        // Same yaw formula as the mob spawns: face side B.
        float yRot = (float) Math.toDegrees(Math.atan2(facing.m_123343_() - spawn.m_123343_(),
                facing.m_123341_() - spawn.m_123341_())) - 90.0F;
        player.m_8999_(level, spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, yRot, 0.0F);
        return null;
    }

    /**
     * Takes the player out of the arena's isolation and team, then clears side B and the temporary
     * teams the way TrainingArenaManager's own cleanup does. That cleanup cannot be used here: it
     * discards every tracked participant, and the player is one of them.
     */
    private static void endEpisode(MinecraftServer server, ServerPlayer player, Entry entry) {
        TrainingIsolation.clearParticipantRuntime(player.m_20148_());
        TrainingIsolation.clearParticipantMarks(player);
        TeamManager.unassign(player);
        TrainingArenaInstance arena = TrainingArenaManager.getArena(entry.arenaId());
        if (arena == null) {
            return;
        }
        ServerLevel level = server.m_129880_(arena.dimension());
        for (UUID id : arena.participantsB()) {
            TrainingIsolation.clearParticipantRuntime(id);
            Entity entity = level == null ? null : level.m_8791_(id);
            if (entity instanceof LivingEntity living) {
                TrainingIsolation.clearParticipantMarks(living);
                TeamManager.unassign(living);
                living.m_146870_();
            }
        }
        for (Integer teamId : new Integer[] {arena.temporaryTeamIdA(), arena.temporaryTeamIdB()}) {
            if (teamId != null && teamId > 0) {
                TeamPingManager.clear(teamId);
                TeamOrders.clearRuntimeState(teamId);
                TeamManager.removeEmptyTeam(teamId);
            }
        }
        arena.clearRuntimeOwnership();
        arena.setReservedForPlayer(false);
        // With nobody waiting, free arenas (this one, and any handed over for players) go back to training.
        while (!hasQueuedPlayers()) {
            TrainingArenaInstance free = findFreeArena();
            if (free == null || !TrainingArenaManager.returnToRotation(free)) {
                break;
            }
        }
    }

    private static Origin capture(ServerPlayer player) {
        return new Origin(player.m_9236_().m_46472_(), player.m_20185_(), player.m_20186_(), player.m_20189_(),
                player.m_146908_(), player.m_146909_(), player.m_21051_(Attributes.f_22276_).m_22115_(),
                player.m_21223_(), TeamManager.getTeamId(player.m_20148_()), TeamManager.getRole(player.m_20148_()));
    }

    private static void restore(MinecraftServer server, ServerPlayer player, Origin origin) {
        player.m_21051_(Attributes.f_22276_).m_22100_(origin.maxHealth());
        player.m_21153_(origin.health());
        if (origin.teamId() > 0 && TeamManager.getTeamId(player.m_20148_()) != origin.teamId()) {
            TeamManager.assignToTeam(null, player, origin.teamId(), null);
            if (origin.role() != TeamRole.MEMBER) {
                TeamManager.changeRole(null, player.m_20148_(), origin.teamId(), origin.role());
            }
        }
        ServerLevel level = server.m_129880_(origin.dimension());
        if (level != null) {
            player.m_8999_(level, origin.x(), origin.y(), origin.z(), origin.yRot(), origin.xRot());
        }
    }

    /** The hub is not saved: after a restart it is worked out again from the arenas. */
    private static void sendToHub(MinecraftServer server, ServerPlayer player) {
        BlockPos hub = TrainingHubManager.getHubPosition();
        if (hub == null && TrainingArenaManager.recalculateHubPosition()) {
            hub = TrainingHubManager.getHubPosition();
        }
        TrainingArenaInstance arena = TrainingArenaManager.getBuiltArenas().stream()
                .filter(TrainingArenaInstance::isValid).findFirst().orElse(null);
        ServerLevel level = arena == null ? null : server.m_129880_(arena.dimension());
        if (hub != null && level != null) {
            player.m_8999_(level, hub.m_123341_() + 0.5D, hub.m_123342_(), hub.m_123343_() + 0.5D,
                    player.m_146908_(), player.m_146909_());
        }
    }
}
