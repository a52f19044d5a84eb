package com.weldalin.apexcore.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

/**
 * Recognises the invisible armor stands TeamSuppressionGoal spawns as fake fire targets, so
 * targeting goals skip them and WorldCleanupEvents can remove orphans.
 */
public final class SuppressionDummyUtil {
    /** Entity tag added by markSuppressionDummy. */
    public static final String TAG = "tm_suppression_dummy";

    private SuppressionDummyUtil() {}

    public static void markSuppressionDummy(ArmorStand stand) {
        if (stand != null) stand.m_20049_(TAG);
    }

    /**
     * An armor stand carrying the tag, or the Suppression* keys TeamSuppressionGoal writes into
     * its persistent data (stands spawned before the tag existed still match).
     */
    public static boolean isSuppressionDummy(Entity entity) {
        if (!(entity instanceof ArmorStand)) return false;
        if (entity.m_19880_().contains(TAG)) return true;
        return entity.getPersistentData().m_128441_("SuppressionTeamId")
                && entity.getPersistentData().m_128441_("SuppressionType");
    }
}
