/*
 * Saves and restores the team battlefield memory through the server's saved-data mechanism. The
 * instance keeps no fields of its own: saving reads every contact and cover entry from
 * TeamBattlefieldMemory and writes them as two lists, and loading decodes those lists and hands
 * them back to TeamBattlefieldMemory. Each entry becomes a compound of named fields with positions
 * as nested x, y, z doubles. The battlefieldMemoryPersist config switch gates both directions, so
 * with it off nothing is written and saved contents are not applied.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.config.TeamConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TeamBattlefieldMemorySavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(TeamBattlefieldMemorySavedData.class);
    public static final String DATA_NAME = "teammanagement_battlefield_memory";

    public static TeamBattlefieldMemorySavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        // Passes load and the no-argument constructor as the two factories for the data stored
        // under DATA_NAME, so an existing save goes through load and a fresh world gets an empty
        // instance.
        return server.m_129783_().m_8895_()
                .m_164861_(TeamBattlefieldMemorySavedData::load, TeamBattlefieldMemorySavedData::new, DATA_NAME);
    }

    public static TeamBattlefieldMemorySavedData load(CompoundTag tag) {
        TeamBattlefieldMemorySavedData data = new TeamBattlefieldMemorySavedData();
        // The returned instance is the same either way; only the shared memory is touched, and
        // only when persistence is on.
        if (shouldPersist()) {
            // Replaces the in-memory battlefield state with the saved contacts and cover.
            TeamBattlefieldMemory.replacePersistentState(decodeContacts(tag), decodeCover(tag));
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // With persistence off the tag goes back untouched, so no contacts or cover are written.
        if (!shouldPersist()) {
            return tag;
        }
        tag.m_128365_("contacts", encodeContacts(TeamBattlefieldMemory.allContactsForPersistence()));
        tag.m_128365_("cover", encodeCover(TeamBattlefieldMemory.allCoverForPersistence()));
        return tag;
    }

    static ListTag encodeContacts(List<EnemyContact> contacts) {
        ListTag out = new ListTag();
        if (contacts == null) {
            return out;
        }
        for (EnemyContact contact : contacts) {
            // Entries lacking a target or position are dropped rather than written half-filled.
            // State and source are stored by enum name, which decodeContacts reads back through
            // enumOrDefault.
            if (contact == null || contact.targetUuid() == null || contact.position() == null) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("observingTeamId", contact.observingTeamId());
            tag.m_128362_("targetUuid", contact.targetUuid());
            tag.m_128405_("targetTeamId", contact.targetTeamId());
            tag.m_128359_("dimensionKey", contact.dimensionKey());
            putVec3(tag, "position", contact.position());
            tag.m_128356_("firstSeenTick", contact.firstSeenTick());
            tag.m_128356_("lastSeenTick", contact.lastSeenTick());
            tag.m_128356_("lastUpdatedTick", contact.lastUpdatedTick());
            tag.m_128347_("confidence", contact.confidence());
            tag.m_128359_("state", contact.state().name());
            // The observer is optional, and decodeContacts reads it back as null when the key is
            // absent.
            if (contact.observerUuid() != null) {
                tag.m_128362_("observerUuid", contact.observerUuid());
            }
            tag.m_128359_("source", contact.source().name());
            out.add(tag);
        }
        return out;
    }

    static List<EnemyContact> decodeContacts(CompoundTag root) {
        // 9 = list tag, 10 = compound tag
        if (root == null || !root.m_128425_("contacts", 9)) {
            return List.of();
        }
        List<EnemyContact> out = new ArrayList<>();
        ListTag list = root.m_128437_("contacts", 10);
        for (int i = 0; i < list.size(); i++) {
            // Each entry has its own try block, so one malformed entry is logged and skipped while
            // the others still load.
            try {
                CompoundTag tag = list.m_128728_(i);
                UUID targetUuid = tag.m_128342_("targetUuid");
                UUID observerUuid = tag.m_128403_("observerUuid") ? tag.m_128342_("observerUuid") : null;
                out.add(new EnemyContact(
                        tag.m_128451_("observingTeamId"),
                        targetUuid,
                        tag.m_128451_("targetTeamId"),
                        tag.m_128461_("dimensionKey"),
                        getVec3(tag, "position"),
                        tag.m_128454_("firstSeenTick"),
                        tag.m_128454_("lastSeenTick"),
                        tag.m_128454_("lastUpdatedTick"),
                        tag.m_128459_("confidence"),
                        enumOrDefault(EnemyContact.State.class, tag.m_128461_("state"), EnemyContact.State.LOST_CONTACT),
                        observerUuid,
                        enumOrDefault(EnemyContact.Source.class, tag.m_128461_("source"), EnemyContact.Source.SIGHT)));
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed battlefield contact at index {}", i, ex);
            }
        }
        // The result is an unmodifiable copy, so callers cannot change the decoded list.
        return List.copyOf(out);
    }

    static ListTag encodeCover(List<CoverMemory> cover) {
        ListTag out = new ListTag();
        if (cover == null) {
            return out;
        }
        for (CoverMemory memory : cover) {
            // Entries without a position or threat direction are skipped, because both are written
            // as nested vectors by putVec3.
            if (memory == null || memory.position() == null || memory.threatDirection() == null) {
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.m_128405_("teamId", memory.teamId());
            tag.m_128359_("dimensionKey", memory.dimensionKey());
            putVec3(tag, "position", memory.position());
            tag.m_128405_("score", memory.score());
            tag.m_128359_("mode", memory.mode().name());
            putVec3(tag, "threatDirection", memory.threatDirection());
            // The nav node id and source UUID are written only when present, so their absence on
            // reload means null.
            if (memory.nearestNavNodeId() != null) {
                tag.m_128405_("nearestNavNodeId", memory.nearestNavNodeId());
            }
            tag.m_128356_("lastValidatedTick", memory.lastValidatedTick());
            if (memory.sourceUuid() != null) {
                tag.m_128362_("sourceUuid", memory.sourceUuid());
            }
            tag.m_128405_("failedUseCount", memory.failedUseCount());
            out.add(tag);
        }
        return out;
    }

    static List<CoverMemory> decodeCover(CompoundTag root) {
        // 9 = list tag, 10 = compound tag, 3 = int tag
        if (root == null || !root.m_128425_("cover", 9)) {
            return List.of();
        }
        List<CoverMemory> out = new ArrayList<>();
        ListTag list = root.m_128437_("cover", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                CompoundTag tag = list.m_128728_(i);
                // The nav node id is read only when stored as an int, so a missing or differently
                // typed entry gives null rather than a number.
                Integer nearest = tag.m_128425_("nearestNavNodeId", 3) ? tag.m_128451_("nearestNavNodeId") : null;
                UUID sourceUuid = tag.m_128403_("sourceUuid") ? tag.m_128342_("sourceUuid") : null;
                out.add(new CoverMemory(
                        tag.m_128451_("teamId"),
                        tag.m_128461_("dimensionKey"),
                        getVec3(tag, "position"),
                        tag.m_128451_("score"),
                        enumOrDefault(CoverMemory.Mode.class, tag.m_128461_("mode"), CoverMemory.Mode.SKIRMISH),
                        getVec3(tag, "threatDirection"),
                        nearest,
                        tag.m_128454_("lastValidatedTick"),
                        sourceUuid,
                        tag.m_128451_("failedUseCount")));
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed battlefield cover at index {}", i, ex);
            }
        }
        return List.copyOf(out);
    }

    private static void putVec3(CompoundTag tag, String key, Vec3 value) {
        // Stores the vector as a nested compound so that getVec3 can read it back under one key.
        CompoundTag vec = new CompoundTag();
        vec.m_128347_("x", value.f_82479_);
        vec.m_128347_("y", value.f_82480_);
        vec.m_128347_("z", value.f_82481_);
        tag.m_128365_(key, vec);
    }

    private static Vec3 getVec3(CompoundTag tag, String key) {
        // Reverses putVec3 by reading the same three keys from the nested compound.
        CompoundTag vec = tag.m_128469_(key);
        return new Vec3(vec.m_128459_("x"), vec.m_128459_("y"), vec.m_128459_("z"));
    }

    /**
     * Enum.valueOf throws for both an unknown name and a null name, and both exceptions are
     * caught, so stale or absent names give the fallback.
     */
    private static <E extends Enum<E>> E enumOrDefault(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name);
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static boolean shouldPersist() {
        // If reading the config throws anything at all, persistence stays on by default.
        try {
            return TeamConfig.COMMON.battlefieldMemoryPersist.get();
        } catch (Throwable ignored) {
            return true;
        }
    }
}
