package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Pillager;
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
}
