/*
 * Checks four startup paths, each on a fresh game in its own temp directory: an old config at the
 * top of config/ is moved into team_management and restamped, saved data with teammanagement ids
 * loads as ModItems.TEAM_STICK, the Quantified statistics entry exists only while the server runs,
 * and the crawl-key packet reaches the server without changing the pose. Files are written before
 * Launcher.start because the game reads them at startup.
 */
package com.weldalin.apexcore.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.compat.hyperslide.HyperslideCrawlCompat;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SHyperslideCrawlKeyState;
import com.weldalin.apexcore.registry.ModItems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import org.admany.quantified.api.QuantifiedAPI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Config move and version stamp, legacy id remap, Quantified registration, the crawl key without Hyperslide. */
class StartupAndCompatibilityTest {

    @Test
    void oldConfigIsMovedKeptAndStamped(@TempDir Path run) throws Exception {
        Path old = run.resolve("config/sat-team-common.toml");
        Files.createDirectories(old.getParent());
        // The old file holds version 1.5.1 and debug = true. After start, the file exists only in
        // its new place, debug is still true, and the version reads 1.6.1 both live and in the
        // file's text.
        Files.writeString(old, "config_version = \"1.5.1\"\ndebug = true\n");
        ConfigMigration.resetMigrationCheck();
        Launcher.Handle game = Launcher.start(run, false);
        try {
            Path moved = run.resolve("config/team_management/sat-team-common.toml");
            assertFalse(Files.exists(old));
            assertTrue(TeamConfig.COMMON.debug.get(), "the user's value survives the move");
            assertEquals("1.6.1", TeamConfig.COMMON.configVersion.get());
            assertTrue(Files.readString(moved).contains("config_version = \"1.6.1\""));
        } finally {
            game.stop();
        }
    }

    /**
     * A fixed UUID written into the saved pillager so that the same mob can be found after the
     * world loads.
     */
    private static final UUID HOLDER = UUID.fromString("0d3c1e9a-5b7f-4c2e-9a61-2f8e4b7c9d10");

    @Test
    void legacyTeamStickIdIsRemapped(@TempDir Path run) throws Exception {
        CompoundTag snapshot = new CompoundTag();
        ListTag items = new ListTag();
        // One id is the known old stick id and the other has no mapping, which gives the negative
        // case checked at the end.
        items.add(StringTag.m_129297_("teammanagement:team_stick"));
        items.add(StringTag.m_129297_("teammanagement:unknown_thing"));
        snapshot.m_128365_("minecraft:item", items);
        NbtIo.m_128944_(snapshot, run.resolve("registries.dat").toFile());   // a world saved under the old mod id
        CompoundTag stick = new CompoundTag(), equipment = new CompoundTag(), pillager = new CompoundTag(), level = new CompoundTag();
        stick.m_128359_("id", "teammanagement:team_stick");
        stick.m_128405_("Count", 1);
        equipment.m_128365_("MAINHAND", stick);
        pillager.m_128359_("id", "minecraft:pillager");
        pillager.m_128362_("UUID", HOLDER);
        pillager.m_128347_("MaxHealth", 24.0);
        pillager.m_128350_("Health", 24.0F);
        pillager.m_128365_("Equipment", equipment);
        ListTag entities = new ListTag();
        entities.add(pillager);
        level.m_128365_("entities", entities);
        // The pillager record, with 24 health and the old-id stick in MAINHAND, is written before
        // start so that it loads with the world.
        Files.createDirectories(run.resolve("region-standin"));
        NbtIo.m_128944_(level, run.resolve("region-standin/entities.dat").toFile());
        Launcher.Handle game = Launcher.start(run, false);
        try {
            game.tick(1);
            // One tick after start, the loaded pillager is found by HOLDER, and its held item must
            // already be the new TEAM_STICK.
            assertEquals(ModItems.TEAM_STICK.get(), ((Mob) game.server.overworld().m_8791_(HOLDER)).m_21205_().m_41720_(),
                    "a saved mob keeps the stick in its hand");
            ServerPlayer alex = game.join("Alex", 4);
            assertTrue(game.command("/give Alex teammanagement:team_stick").contains("Gave 1"));
            assertEquals(ModItems.TEAM_STICK.get(), alex.m_150109_().m_8020_(0).m_41720_());
            assertFalse(game.command("/give Alex teammanagement:unknown_thing").contains("Gave"), "only the two known ids are remapped");
        } finally {
            game.stop();
        }
    }

    @Test
    void quantifiedRegisteredWhileTheServerRuns(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            game.tick(1);
            // Statistics for apexcore are present while the server runs. The null check after stop
            // shows the entry follows the server's lifetime.
            assertNotNull(QuantifiedAPI.getModStatistics("apexcore"));
            // Reads mods.toml from the test classpath and needs the quantified entry to be
            // followed by mandatory=true after exactly one newline.
            String mods = new String(StartupAndCompatibilityTest.class.getResourceAsStream("/META-INF/mods.toml").readAllBytes());
            assertTrue(mods.contains("modId=\"quantified\"\nmandatory=true"), "Perf needs it from the start");
        } finally {
            game.stop();
        }
        assertNull(QuantifiedAPI.getModStatistics("apexcore"), "Perf.clear on server stopping disconnects");
    }

    @Test
    @SuppressWarnings("unchecked")
    void crawlKeyReachesServerButAbsentHyperslideLeavesThePose(@TempDir Path run) throws Exception {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerPlayer player = game.join("Crawler", 0);
            NetworkHandler.sendToServer(new C2SHyperslideCrawlKeyState(true));
            game.tick(2);
            // SERVER_CRAWL_KEYS is private, so reflection reads it as a map keyed by player UUID.
            var field = HyperslideCrawlCompat.class.getDeclaredField("SERVER_CRAWL_KEYS");
            field.setAccessible(true);
            assertEquals(Boolean.TRUE, ((Map<Object, Boolean>) field.get(null)).get(player.m_20148_()));
            assertEquals(Pose.STANDING, player.m_20089_(), "no Hyperslide: the absent branch changes nothing");
            NetworkHandler.sendToServer(new C2SHyperslideCrawlKeyState(false));
            game.tick(2);
            // Releasing the key removes the player's entry instead of storing false.
            assertFalse(((Map<Object, Boolean>) field.get(null)).containsKey(player.m_20148_()));
        } finally {
            game.stop();
        }
    }
}
