package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.cortex.WarRoom;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @Test
    void cortexStatsReportsTheWarRoom(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            String out = game.command("/cortex stats");
            int states = WarRoom.getStateCount();
            assertTrue(out.contains("States learned: " + states + " / 50000"), out);
            assertTrue(out.contains("Memory usage: ~" + (states * 40) / 1024 + " KB"), out);
        } finally {
            game.stop();
        }
    }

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
