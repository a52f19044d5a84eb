/*
 * Records which teams an entity is exposed to, in two places: a "tm_exposed_to_teams" compound
 * mapping each team id as a string to an expiry tick, and entity tags of the form prefix plus id.
 * expose writes both places. isExposedToTeam accepts a matching tag before looking at expiry, so a
 * tag counts until cleanupExpired removes it along with the expired entry. The tag helpers convert
 * between team ids and tag strings.
 */
package com.weldalin.apexcore.ai;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;

/**
 * Cross-team exposure helpers backed by persistent-data expiry ticks and entity tags.
 *
 * Tag format: tm_exposed_to_team_<teamId>
 */
public final class TeamVisibilityExposure {
    private static final String TAG_PREFIX = "tm_exposed_to_team_";

    private TeamVisibilityExposure() {
    }

    public static String exposureTag(int teamId) {
        return TAG_PREFIX + teamId;
    }

    public static void expose(CompoundTag persistentData, Set<String> entityTags, int teamId, long nowTick, int ttlTicks) {
        if (persistentData == null || teamId <= 0 || ttlTicks <= 0) return;
        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        // The entry expires at nowTick plus ttl; for example, nowTick 1000 with ttl 200 stores
        // 1200.
        exposures.m_128356_(Integer.toString(teamId), nowTick + Math.max(1, ttlTicks));
        persistentData.m_128365_("tm_exposed_to_teams", exposures);
        if (entityTags != null) {
            entityTags.add(exposureTag(teamId));
        }
    }

    public static boolean isExposedToTeam(CompoundTag persistentData, Set<String> entityTags, int teamId, long nowTick) {
        if (teamId <= 0) return false;

        // A present tag is accepted without checking its expiry tick.
        if (entityTags != null && entityTags.contains(exposureTag(teamId))) {
            return true;
        }

        if (persistentData == null || !persistentData.m_128441_("tm_exposed_to_teams")) return false;
        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        String key = Integer.toString(teamId);
        if (!exposures.m_128441_(key)) return false;
        long expiresAt = exposures.m_128454_(key);
        // Expiry is inclusive: with 1200 stored, tick 1200 is still exposed and tick 1201 is not,
        // which matches the strict > used in cleanupExpired.
        return nowTick <= expiresAt;
    }

    public static void cleanupExpired(CompoundTag persistentData, Set<String> entityTags, long nowTick) {
        if (persistentData == null || !persistentData.m_128441_("tm_exposed_to_teams")) return;
        CompoundTag exposures = persistentData.m_128469_("tm_exposed_to_teams");
        // Keys are copied into an array first, so removing entries inside the loop does not change
        // what is being iterated.
        String[] keys = exposures.m_128431_().toArray(new String[0]);
        for (String key : keys) {
            long expiresAt = exposures.m_128454_(key);
            if (nowTick > expiresAt) {
                exposures.m_128473_(key);
                if (entityTags != null) {
                    // For keys written by expose, prefix plus key equals exposureTag of that id,
                    // so the matching tag is removed.
                    entityTags.remove(TAG_PREFIX + key);
                }
            }
        }
        // An emptied compound is removed entirely rather than stored empty.
        if (exposures.m_128456_()) {
            persistentData.m_128473_("tm_exposed_to_teams");
        } else {
            persistentData.m_128365_("tm_exposed_to_teams", exposures);
        }
    }

    public static boolean isExposureTagForTeam(String tag, int teamId) {
        // Non-positive ids never match, even if the tag text happens to be equal.
        return teamId > 0 && exposureTag(teamId).equals(tag);
    }

    public static int teamIdFromExposureTag(String tag) {
        if (tag == null || !tag.startsWith(TAG_PREFIX)) return 0;
        try {
            int parsed = Integer.parseInt(tag.substring(TAG_PREFIX.length()));
            // Returns 0 for null input, a wrong prefix, non-numeric text or non-positive ids;
            // "tm_exposed_to_team_7" gives 7 and a suffix of -3 gives 0.
            return parsed > 0 ? parsed : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }
}
