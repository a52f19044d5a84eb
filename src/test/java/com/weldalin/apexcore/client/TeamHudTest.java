/*
 * Takes client screenshots with a player leader and two pillagers on team 141, then counts bright
 * pixels in each roster row band. The counts show that the third row is drawn, that no fourth row
 * exists, and that the toggle key blanks the rows. The key is pressed twice, so the HUD ends on,
 * as the action bar text confirms.
 */
package com.weldalin.apexcore.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.team.TeamManager;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The team HUD draws one row per member in the top-left corner, and the H key hides it. */
class TeamHudTest {

    /** Bright (text or health bar) pixels in the band of the n-th roster row, n from 0. */
    private static int rowInk(Path png, int row) throws Exception {
        // Row n spans GUI y 4+11(n+1) up to 4+11(n+2), doubled for the image; for example, row 2
        // covers image y 74 to 95, and row 0 starts one 11-pixel line below y 4.
        BufferedImage img = ImageIO.read(png.toFile());
        int ink = 0;
        for (int y = (4 + 11 * (row + 1)) * 2; y < (4 + 11 * (row + 2)) * 2; y++) {
            for (int x = 0; x < 400; x++) {
                // A pixel counts when its blue or green channel is above 0x80; red alone does not
                // count, and only x 0 to 399 is scanned.
                if ((img.getRGB(x, y) & 0xFF) > 0x80 || ((img.getRGB(x, y) >> 8) & 0xFF) > 0x80) ink++;
            }
        }
        return ink;
    }

    @Test
    void hudShowsTheRosterUntilToggledOff(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerLevel level = game.server.overworld();
            TeamManager.assignToTeam(null, game.join("Lead", 0), 141, "Red");
            for (double x : new double[] {2.5, 4.5}) {
                Pillager p = EntityType.f_20513_.m_20615_(level);
                p.m_7678_(x, 64.0, 2.5, 0.0f, 0.0f);
                level.m_7967_(p);
                TeamManager.assignToTeam(null, p, 141, "Red");
            }
            game.tick(3);
            Minecraft.m_91087_().screenshot(run.resolve("on.png"));
            assertTrue(rowInk(run.resolve("on.png"), 2) > 50, "third row: the second pillager");
            // Zero ink in row 3 shows the roster stops at three entries: the leader and two
            // pillagers.
            assertEquals(0, rowInk(run.resolve("on.png"), 3), "no fourth member");

            game.run("key key.apexcore.toggle_team_hud");
            game.tick(1);
            Minecraft.m_91087_().screenshot(run.resolve("off.png"));
            assertEquals(0, rowInk(run.resolve("off.png"), 2));
            game.run("key key.apexcore.toggle_team_hud");                  // on again for later tests
            game.tick(1);
            assertEquals("Team HUD on", Minecraft.m_91087_().lastActionBar());
        } finally {
            game.stop();
        }
    }
}
