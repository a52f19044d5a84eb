/*
 * Spawns two armor stands, one carrying the SuppressionTeamId and SuppressionType tags and one
 * without, and checks that SuppressionDummyUtil tells them apart and that a server save removes
 * only the tagged one.
 */
package com.weldalin.apexcore.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A suppression dummy left from an earlier session is removed on the world save; a plain armor stand stays. */
class SuppressionDummyCleanupTest {

    @Test
    void orphanedDummyIsRemovedOnSave(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            ArmorStand dummy = new ArmorStand(EntityType.f_20529_, level);
            dummy.m_6034_(0.5, 70.0, 0.5);
            // The tags are written by hand rather than by a running suppression goal, which is
            // what leaves this dummy without an owner here.
            dummy.getPersistentData().m_128405_("SuppressionTeamId", 3);     // as TeamSuppressionGoal writes them
            dummy.getPersistentData().m_128359_("SuppressionType", "armor_stand");
            level.m_7967_(dummy);
            ArmorStand plain = new ArmorStand(EntityType.f_20529_, level);
            plain.m_6034_(3.5, 70.0, 0.5);
            level.m_7967_(plain);
            game.tick(1);
            assertTrue(SuppressionDummyUtil.isSuppressionDummy(dummy));
            assertFalse(SuppressionDummyUtil.isSuppressionDummy(plain));

            // saveAll plays the part of the periodic save; no tick runs between it and the checks,
            // so the removal must happen during the save itself.
            game.server.saveAll();                                             // the autosave
            assertTrue(dummy.m_213877_(), "orphaned dummy removed");
            assertFalse(plain.m_213877_(), "plain armor stand kept");
        } finally {
            game.stop();
        }
    }
}
