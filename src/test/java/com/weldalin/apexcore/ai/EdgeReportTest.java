package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.orders.LookoutManager;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** An EDGE scout of a player leader that sets out after a sound with no enemy about reports "Clear.". */
class EdgeReportTest {

    @Test
    void edgeSettingOutAfterASoundReportsClearToItsPlayerLeader(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            leader.m_7678_(0.5, 64, 0.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, leader, 71, "scouts");
            // Outside the arrival radius (6) of its leader: it walks back and reports on arrival.
            Pillager edge = SquadManoeuvreTest.spawn(level, 12.5, 0.5);
            TeamManager.assignToTeam(null, edge, 71, "scouts");
            TeamManager.changeRole(null, edge.m_20148_(), 71, TeamRole.EDGE);
            game.tick(100);                                            // Sound Attract listens after its start-up delay
            Pillager noise = SquadManoeuvreTest.spawn(level, 24.5, 0.5);
            noise.m_21557_(true);
            noise.m_6469_(noise.m_269291_().m_269333_(noise), 1.0f);   // a hurt sound; nobody is the team's enemy
            for (int i = 0; i < 200 && leader.messagesStandIn.stream().noneMatch(m -> m.getString().equals("Clear.")); i++) game.tick(1);
            assertTrue(leader.messagesStandIn.stream().anyMatch(m -> m.getString().equals("Clear.")),
                "the leader was told Clear.: " + leader.messagesStandIn.stream().map(m -> m.getString()).toList());
            noise.m_6034_(-15.5, 64, -15.5);                          // now an enemy north-west (-X, -Z) of the leader,
            TeamManager.assignToTeam(null, noise, 72, "raiders");     // in view of the EDGE, which faces the leader
            for (int i = 0; i < 100 && leader.messagesStandIn.stream().noneMatch(m -> m.getString().startsWith("Threat ")); i++) game.tick(1);
            assertTrue(leader.messagesStandIn.stream().anyMatch(m -> m.getString().equals("Threat NW (22m): Pillager")),
                "the threat is reported north-west: " + leader.messagesStandIn.stream().map(m -> m.getString()).toList());
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }

    @Test
    void edgeWhoseReturnToAWalledInLeaderStallsStillReportsTheThreat(@TempDir Path run) {
        Launcher.Handle game = SquadManoeuvreTest.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            ServerPlayer leader = game.join("Lead", 0);
            leader.m_7678_(0.5, 64, 0.5, 0.0f, 0.0f);
            TeamManager.assignToTeam(null, leader, 73, "scouts");
            // A ring of stone 5 high (a climb goes 3) keeps the EDGE 8 blocks out, past the arrival radius (6).
            game.command("/fill -8 64 -8 8 68 8 minecraft:stone");
            game.command("/fill -7 64 -7 7 68 7 minecraft:air");
            Pillager enemy = SquadManoeuvreTest.spawn(level, 30.5, 0.5);           // ahead of the EDGE on its way out
            enemy.m_21557_(true);
            // Spawned third, the EDGE gets an odd id, so its goals run on odd tick counts.
            Pillager edge = SquadManoeuvreTest.spawn(level, 12.5, 0.5);
            TeamManager.assignToTeam(null, edge, 73, "scouts");
            TeamManager.changeRole(null, edge.m_20148_(), 73, TeamRole.EDGE);
            game.tick(2);
            // Set as the lookout key's packet sets it, without the triangulation signal that would outlive this game.
            LookoutManager.set(73, new Vec3(24.5, 64.0, 0.5), level.m_46467_(), leader.m_20148_(), 73);
            game.tick(3);
            TeamManager.assignToTeam(null, enemy, 74, "raiders");                 // an enemy once the lookout is under way
            for (int i = 0; i < 300 && leader.messagesStandIn.stream().noneMatch(m -> m.getString().startsWith("Threat ") || m.getString().equals("No enemy found.")); i++) game.tick(1);
            assertTrue(leader.messagesStandIn.stream().anyMatch(m -> m.getString().equals("Threat E (30m): Pillager"))
                    && leader.messagesStandIn.stream().noneMatch(m -> m.getString().equals("No enemy found.")),
                "the stalled return still reports the threat: " + leader.messagesStandIn.stream().map(m -> m.getString()).toList());
        } finally {
            SquadManoeuvreTest.stop(game);
        }
    }
}
