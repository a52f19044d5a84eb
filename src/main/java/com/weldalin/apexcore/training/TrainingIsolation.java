package com.weldalin.apexcore.training;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/**
 * Keeps training arenas apart: each participant carries its arena id, and entities of different
 * arenas, or of an arena and the world outside, never target, revive or reward each other.
 * The id is held in memory and, for spawned participants, also marked in their persistent data, so
 * leftovers found after a restart still belong to their arena until it cleans them up.
 */
public final class TrainingIsolation {
    private static final String NBT_ARENA = "tm_training_arena";
    private static final String NBT_SIDE = "tm_training_side";

    private static final Map<UUID, UUID> ARENA_OF = new ConcurrentHashMap<>();

    private TrainingIsolation() {}

    public static void markParticipant(LivingEntity entity, UUID arenaId, String side) {
        if (entity == null || arenaId == null) {
            return;
        }
        ARENA_OF.put(entity.m_20148_(), arenaId);
        CompoundTag tag = entity.getPersistentData();
        tag.m_128362_(NBT_ARENA, arenaId);
        tag.m_128359_(NBT_SIDE, side == null ? "" : side);
    }

    /** Players are held in memory only, so a crash never leaves a player isolated. Null clears. */
    public static void setArenaId(ServerPlayer player, UUID arenaId) {
        if (player == null) {
            return;
        }
        if (arenaId == null) {
            ARENA_OF.remove(player.m_20148_());
        } else {
            ARENA_OF.put(player.m_20148_(), arenaId);
        }
    }

    /** Null outside every arena. */
    public static UUID getArenaId(Entity entity) {
        if (entity == null) {
            return null;
        }
        UUID arenaId = ARENA_OF.get(entity.m_20148_());
        if (arenaId != null) {
            return arenaId;
        }
        CompoundTag tag = entity.getPersistentData();
        return tag.m_128403_(NBT_ARENA) ? tag.m_128342_(NBT_ARENA) : null;
    }

    public static boolean isTrainingParticipant(LivingEntity entity) {
        return getArenaId(entity) != null;
    }

    /** True when the two belong to different arenas, or one to an arena and the other to none. */
    public static boolean shouldDenyCrossArenaInteraction(Mob actor, LivingEntity other) {
        if (actor == null || other == null) {
            return false;
        }
        return !Objects.equals(getArenaId(actor), getArenaId(other));
    }

    public static void clearParticipantRuntime(UUID entityId) {
        if (entityId != null) {
            ARENA_OF.remove(entityId);
        }
    }

    public static void clearParticipantMarks(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        CompoundTag tag = entity.getPersistentData();
        tag.m_128473_(NBT_ARENA);
        tag.m_128473_(NBT_SIDE);
    }
}
