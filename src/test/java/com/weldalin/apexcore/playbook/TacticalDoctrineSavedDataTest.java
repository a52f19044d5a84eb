/*
 * Records strongpoint outcomes on one server and stops it. On a restart over the same run
 * directory it checks that the doctrine file was written and that the SNIPER_STRONGPOINT priors
 * come back equal, while the other context's record is not restored.
 */
package com.weldalin.apexcore.playbook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

class TacticalDoctrineSavedDataTest {
    @Test
    void doctrineLearnedBeforeARestartIsReadBack(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        Map<StrongpointOption, Double> before;
        try {
            TacticalDoctrineSavedData data = TacticalDoctrineSavedData.get(game.server);
            // Twelve AMBUSH results, with i 0..8 as successes: 9 wins and 3 losses.
            for (int i = 0; i < 12; i++) data.record("SNIPER_STRONGPOINT", StrongpointOption.AMBUSH, i < 9);
            data.record("SOME_OTHER_CONTEXT", StrongpointOption.FLANK, true);
            before = data.priors("SNIPER_STRONGPOINT");
        } finally {
            game.stop();
        }
        assertTrue(Files.exists(run.resolve("data/teammanagement_tactical_doctrine.dat")));
        game = Launcher.start(run, false);
        try {
            TacticalDoctrineSavedData data = TacticalDoctrineSavedData.get(game.server);
            // 9 of 12 with full confidence: (10/14 - 0.5) * 1.0.
            assertEquals((10.0 / 14.0 - 0.5), data.priors("SNIPER_STRONGPOINT").get(StrongpointOption.AMBUSH), 1e-9);
            // The whole map is compared, so every option's prior must survive the restart, not
            // only AMBUSH.
            assertEquals(before, data.priors("SNIPER_STRONGPOINT"));
            // Only the two strongpoint contexts are restored.
            assertTrue(data.priors("SOME_OTHER_CONTEXT").isEmpty());
        } finally {
            game.stop();
        }
    }
}
