/*
 * Saves a one-corridor playbook through TacticalPlaybookRepository and drives it only with
 * /tmplaybook console commands. Build places its blocks and queues a nav region, run spawns its
 * two actors, status is polled until idle, and stop ends a run and removes the actors. Finished
 * runs feed TacticalDoctrineSavedData, so the HOLD prior under RECOVERY_STRONGPOINT is read after
 * each step: a success raises it, a time-limit failure brings it back to zero, and an operator
 * stop or a refused save leaves it there.
 */
package com.weldalin.apexcore.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import com.weldalin.apexcore.nav.NavRegionManager;
import com.weldalin.apexcore.team.TeamManager;
import java.nio.file.Path;
import java.util.stream.StreamSupport;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** /tmplaybook build, run, status and stop from the console, on a one-corridor drill. */
class TacticalPlaybookDrillTest {
    // A corridor of six cells; the team rifle walks it, the threat waits at its end. The room makes the
    // doctrine context RECOVERY_STRONGPOINT.
    private static String drill(String criteria, int maxTicks) {
        // Writes six FLOOR cells, x 1 to 6 in row z 1, with a comma before every cell but the
        // first.
        StringBuilder cells = new StringBuilder();
        for (int x = 1; x <= 6; x++) cells.append(x > 1 ? "," : "").append("{\"x\":").append(x).append(",\"z\":1,\"type\":\"FLOOR\"}");
        // The slots are filled in order with the cells, maxDurationTicks and the criteria list;
        // the threat stands on the last cell, 6, 1, and route r1 takes the rifle from 1.5 to 5.5
        // along that row.
        return """
            {"format":"apexcore:tactical_playbook","schemaVersion":2,
             "metadata":{"id":"drill","name":"Drill","description":"","createdAt":"","updatedAt":""},
             "map":{"width":8,"height":8,"cellSizeBlocks":1,"origin":{"x":0,"y":0,"z":0}},
             "building":{"palette":{"floor":"minecraft:stone_bricks","wall":"minecraft:stone_bricks","ceiling":"minecraft:stone",
               "door":"minecraft:oak_door","window":"minecraft:stone","cover":"minecraft:stone","connectorSupport":"minecraft:stone"},
               "floors":[{"id":"g","label":"Ground","baseY":0,"roomHeight":3,"ceiling":false,"cells":[%s]}]},
             "actors":[{"id":"t1","side":"TEAM","role":"RIFLE","label":"Rifle","entityType":"minecraft:pillager","position":{"x":1.5,"z":1.5,"floorId":"g"}},
                       {"id":"e1","side":"ENEMY","role":"RIFLE","label":"Threat","entityType":"minecraft:pillager","position":{"x":6.5,"z":1.5,"floorId":"g"}}],
             "places":[{"id":"room","type":"DEFENSIBLE_ROOM","label":"Room","bounds":[{"x":1,"z":1,"floorId":"g"},{"x":7,"z":1,"floorId":"g"},{"x":7,"z":2,"floorId":"g"}],
               "suitability":0.8,"occupationConfidence":0.5,"state":"EMPTY"}],
             "routes":[{"id":"r1","side":"TEAM","actorIds":["t1"],"option":"HOLD","label":"Move","targetPlaceId":"room","corridorWidth":2,
               "waypoints":[{"x":1.5,"z":1.5,"floorId":"g"},{"x":5.5,"z":1.5,"floorId":"g"}]}],
             "advisory":{"readOnly":true,"preferredOption":"HOLD","allowedOptions":["HOLD"],"rationale":"","successCriteria":[]},
             "evaluation":{"maxDurationTicks":%d,"criteria":[%s]}}
            """.formatted(cells, maxTicks, criteria);
    }

    /**
     * Polls /tmplaybook status every 5 ticks until the reply starts with idle or maxTicks have
     * passed, and returns the last reply. The command runs inside the loop condition and is
     * skipped once i reaches maxTicks, so a timeout returns the status read before the final 5
     * ticks, which then fails the checks that expect idle.
     */
    private static String runToEnd(Launcher.Handle game, int maxTicks) {
        String status = "";
        for (int i = 0; i < maxTicks && !(status = game.command("/tmplaybook status")).startsWith("idle"); i += 5) game.tick(5);
        return status;
    }

    /**
     * Counts entities that pass the m_6084_ filter and carry a non-zero team id from TeamManager;
     * no player joins this run, which leaves only the drill's actors.
     */
    private static long pillagers(Launcher.Handle game) {
        return StreamSupport.stream(game.server.m_129783_().m_8583_().spliterator(), false)
                .filter(Entity::m_6084_).filter(e -> TeamManager.getTeamId(e.m_20148_()) != 0).count();
    }

    @Test
    void drillIsBuiltRunToItsCriterionAndItsOutcomeRecorded(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            // This drill's own time limit is 600 ticks, above the 400 that runToEnd waits, so only
            // the criterion can end this run in time.
            TacticalPlaybookRepository.save(game.server,
                    drill("{\"id\":\"c1\",\"type\":\"ASSIGNED_ROUTES_COMPLETE\",\"value\":0,\"durationTicks\":0,\"outcome\":\"SUCCESS\"}", 600));

            // The console stands at the spawn 0,64,0: the anchor is 4,63,4, so cell 1,1 is the block 5,63,5.
            String built = game.command("/tmplaybook build drill");
            // Cell 6 at the east end gives x 4 + 6 = 10, and z stays 5 because every cell is in
            // row 1.
            assertTrue(built.contains("Built drill at 5, 63, 5 .. 10, 67, 5; nav region queued"), built);
            assertEquals(Blocks.f_50222_, game.server.m_129783_().m_8055_(new BlockPos(5, 63, 5)).m_60734_());
            assertTrue(NavRegionManager.list("minecraft:overworld").stream().anyMatch(r -> r.name().equals("playbook-drill")));

            String running = game.command("/tmplaybook run drill");
            assertTrue(running.contains("Running drill with 2 actors"), running);
            assertEquals(2, pillagers(game));
            // The run ends once t1 completes route r1, which satisfies the
            // ASSIGNED_ROUTES_COMPLETE rule.
            assertEquals("idle; last=drill success: all success rules satisfied", runToEnd(game, 400).trim());
            assertEquals(0, pillagers(game));
            // One success of one run: ((1+1)/(1+2) - 0.5) * 1/12.
            assertEquals(1.0 / 72.0, TacticalDoctrineSavedData.get(game.server).priors("RECOVERY_STRONGPOINT").get(StrongpointOption.HOLD), 1e-9);

            // Without criteria the time limit ends the drill as a failure; an operator stop records nothing.
            TacticalPlaybookRepository.save(game.server, drill("", 20));
            game.command("/tmplaybook run drill");
            assertEquals("idle; last=drill failure: time limit", runToEnd(game, 60).trim());
            // One success and one failure give (1+1)/(2+2) - 0.5 = 0, whatever the confidence
            // factor is.
            assertEquals(0.0, TacticalDoctrineSavedData.get(game.server).priors("RECOVERY_STRONGPOINT").get(StrongpointOption.HOLD), 1e-9);
            game.command("/tmplaybook run drill");
            assertTrue(game.command("/tmplaybook stop").contains("Playbook run stopped and spawned actors removed."));
            assertEquals(0, pillagers(game));
            // Status keeps the end of the last run, here the operator stop.
            assertTrue(game.command("/tmplaybook status").contains("last=drill stop: stopped by operator"));
            assertTrue(game.command("/tmplaybook stop").contains("No playbook is running in this dimension."));
            assertTrue(game.command("/tmplaybook run other").contains("Run failed: Unknown playbook: other"));
            // A threat standing off the building is refused before it is stored.
            String offBuilding = drill("", 20).replace("\"x\":6.5,\"z\":1.5", "\"x\":6.5,\"z\":6.5");
            assertTrue(assertThrows(IllegalArgumentException.class, () -> TacticalPlaybookRepository.save(game.server, offBuilding))
                    .getMessage().startsWith("actor_not_walkable: Actor Threat"));
            assertEquals(0.0, TacticalDoctrineSavedData.get(game.server).priors("RECOVERY_STRONGPOINT").get(StrongpointOption.HOLD), 1e-9);
        } finally {
            game.stop();
        }
    }
}
