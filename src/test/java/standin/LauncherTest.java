/*
 * Checks that a player joined with 0 as its level cannot use /cortex stats: the command must be
 * unknown to it, neither run nor printing WarRoom Stats.
 */
package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @Test
    void cortexNeedsOpLevelTwo(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            game.join("Guest", 0);
            String out = game.run("as Guest /cortex stats");
            assertTrue(out.contains("Unknown command"), out);
            assertTrue(!out.contains("WarRoom Stats"), out);
        } finally {
            game.stop();
        }
    }
}
