/*
 * Puts a player and a pillager on team 64 and an enemy pillager on team 65 near 0, 0, and has the
 * enemy's heavy hit knock the team pillager down. It then holds the use key on the in-process
 * client and checks that the revive progress the client stores for the downed pillager rises
 * between two reads. The key is released in the finally block, before the server stops, even when
 * an assertion fails.
 */
package com.weldalin.apexcore.network.msg;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** A player holds the use key on a downed teammate mob; the client sends revive steps and gets the progress back. */
class PlayerReviveStepTest {

    @Test
    void holdingUseOnDownedTeammateAdvancesRevive(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            double y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0);
            ServerPlayer medic = game.join("Medic", 0);
            medic.m_7678_(0.5, y, 0.5, 0.0f, 41.0f);                  // facing +Z, looking down at the mob
            TeamManager.assignToTeam(null, medic, 64, "medics");
            Pillager downed = EntityType.f_20513_.m_20615_(level);
            downed.m_7678_(0.5, y, 2.0, 180.0f, 0.0f);
            level.m_7967_(downed);
            TeamManager.assignToTeam(null, downed, 64, "medics");
            Pillager enemy = EntityType.f_20513_.m_20615_(level);
            enemy.m_7678_(0.5, y, 12.5, 180.0f, 0.0f);
            level.m_7967_(enemy);
            enemy.m_21557_(true);
            TeamManager.assignToTeam(null, enemy, 65, "raiders");
            game.tick(2);

            // 100 damage credited to the enemy; the next assertion relies on this hit leaving the
            // team mob downed rather than dead.
            downed.m_6469_(downed.m_269291_().m_269333_(enemy), 100.0f);
            game.tick(2);
            assertTrue(DownedManager.isDowned(downed), "a lethal hit knocks the team mob down");

            // While the key stays held, the client itself sends the revive steps and the server
            // answers with progress.
            Minecraft.m_91087_().holdKey("key.use", true);
            game.tick(5);
            // Read after 5 ticks and again 10 ticks later; only index 0 of each array is compared.
            int[] early = ClientState.getReviveProgressFor(downed.m_19879_(), level.m_46467_());
            game.tick(10);
            int[] later = ClientState.getReviveProgressFor(downed.m_19879_(), level.m_46467_());
            assertNotNull(early, "the client received revive progress");
            assertNotNull(later);
            assertTrue(later[0] > early[0], "progress advances while the key is held: " + early[0] + " -> " + later[0]);
        } finally {
            Minecraft.m_91087_().holdKey("key.use", false);
            game.stop();
        }
    }
}
