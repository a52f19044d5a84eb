/*
 * Drives nav region creation through a joined player: a C2SCreateNavRegion packet goes out through
 * NetworkHandler, two ticks let the server handle it, and the result is read from
 * NavRegionManager, the player's chat, the saved nav graph and, after a second start on the same
 * run directory, the client's tactical atlas. The first test spans two server lifetimes, so the
 * region captured in the first is compared with what the restarted server loads. The second sends
 * four bad requests in one batch and expects each to be refused with its own chat line and none to
 * be stored.
 */
package com.weldalin.apexcore.nav;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.client.ClientTacticalAtlasView;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceType;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SCreateNavRegion;
import com.weldalin.apexcore.network.msg.C2SRequestNavAtlas;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** The nav map's Create packet from a joined player: build, save, restart, atlas; and the refusals. */
class NavRegionCreateTest {
    private static final String OVERWORLD = "minecraft:overworld";

    /**
     * Joins every message the player has received with newlines, so one contains check searches
     * the whole chat and a failed assertion prints all of it.
     */
    private static String chat(ServerPlayer player) {
        return player.messagesStandIn.stream().map(m -> m.getString()).collect(Collectors.joining("\n"));
    }

    /**
     * Reads the world revision stored with the first saved nav artifact; the wait loop compares
     * this value with the tracker's revision after the edits.
     */
    private static long savedRevision(Launcher.Handle game) {
        return NavGraphSavedData.get(game.server).artifacts().get(0).metadata().worldRevision();
    }

    @Test
    void createdRegionIsBuiltSavedAndMappedAfterRestart(@TempDir Path run) {
        NavRegion region;
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerPlayer player = game.join("Mapper", 4);
            // A stone room with a one-block doorway on its north side, in the player's chunk.
            game.command("/fill 2 64 2 9 67 9 minecraft:stone");
            game.command("/fill 3 64 3 8 66 8 minecraft:air");
            game.command("/fill 5 64 2 5 65 2 minecraft:air");
            // The chunk set 0, 0, 0, 0 is the single chunk 0, 0, as the chat line below confirms
            // with 1 chunk(s); Y 60..80 holds the room built at 64..67.
            NetworkHandler.sendToServer(new C2SCreateNavRegion("room", new RectangularChunkSet(0, 0, 0, 0), 60, 80));
            game.tick(2);
            List<NavRegion> regions = NavRegionManager.list(OVERWORLD);
            assertEquals(1, regions.size());
            region = regions.get(0);
            assertTrue(chat(player).contains("Created nav region room with 1 chunk(s); built nav graph"), chat(player));
            // Two quick edits inside the region bump its revision; one rebuild follows once they settle.
            long built = TacticalWorldRevisionTracker.maxRevision(region);
            // Block 14, 70, 14 lies in chunk 0, 0, whose x and z run 0..15, and inside Y 60..80,
            // so both edits count for the region; placing and then removing it leaves the room as
            // built.
            game.command("/setblock 14 70 14 minecraft:stone");
            game.command("/setblock 14 70 14 minecraft:air");
            long edited = TacticalWorldRevisionTracker.maxRevision(region);
            assertTrue(edited > built, built + " -> " + edited);
            // The extraction runs on a worker thread, so ticks continue until it lands (at most 20 s).
            for (long end = System.nanoTime() + 20_000_000_000L; savedRevision(game) != edited && System.nanoTime() < end; ) game.tick(1);
            assertEquals(edited, savedRevision(game));
        } finally {
            game.stop();
        }

        // Same run directory, so the restarted server must load the region and nav graph that the
        // first server saved.
        Launcher.Handle again = Launcher.start(run, true);
        try {
            again.join("Mapper", 4);
            assertEquals(List.of(region), NavRegionManager.list(OVERWORLD));
            // Cleared first so that the snapshot read below can only come from the reply to this
            // request.
            ClientTacticalAtlasView.clear();
            NetworkHandler.sendToServer(new C2SRequestNavAtlas(OVERWORLD));
            again.tick(2);
            var view = ClientTacticalAtlasView.snapshot();
            assertEquals(region.id(), view.regions().get(0).regionId());
            Set<TacticalPlaceType> types = view.regions().get(0).places().stream()
                    .map(place -> place.type()).collect(Collectors.toSet());
            // The room's hollow interior spans 3..8, and its only opening is the one-block gap at
            // x 5 in the wall at z 2, so both a defensible room and a chokepoint are expected
            // among the places.
            assertTrue(types.containsAll(Set.of(TacticalPlaceType.DEFENSIBLE_ROOM, TacticalPlaceType.CHOKEPOINT)), types.toString());
        } finally {
            again.stop();
        }
    }

    @Test
    void badYOversizedAndUnloadedSelectionsAreRefused(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, true);
        try {
            ServerPlayer player = game.join("Mapper", 4);
            NetworkHandler.sendToServer(new C2SCreateNavRegion("upside", new RectangularChunkSet(0, 0, 0, 0), 80, 60));
            NetworkHandler.sendToServer(new C2SCreateNavRegion("sky", new RectangularChunkSet(0, 0, 0, 0), 60, 400));
            // One row of Integer.MAX_VALUE chunks: four ints on the wire, the count ChunkSelectionBounds uses for overflow.
            NetworkHandler.sendToServer(new C2SCreateNavRegion("huge",
                    new RectangularChunkSet(0, 0, Integer.MAX_VALUE - 1, 0), 60, 80));
            // Small enough to build at once, but chunk 50, 50 was never loaded.
            NetworkHandler.sendToServer(new C2SCreateNavRegion("far", new RectangularChunkSet(50, 50, 50, 50), 60, 80));
            game.tick(2);
            assertEquals(List.of(), NavRegionManager.list(OVERWORLD));
            String chat = chat(player);
            assertTrue(chat.contains("Nav region failed: minY (80) must be below maxY (60)"), chat);
            assertTrue(chat.contains("Nav region failed: Y range 60..400 is outside the world height -64..320"), chat);
            // x runs 0..2147483646, which is 2147483647 columns in a single row of z, one above
            // the limit named in the message.
            assertTrue(chat.contains("Nav region failed: selection has 2147483647 chunks, above the limit of 2147483646"), chat);
            assertTrue(chat.contains("Nav region failed: Selected chunk is not loaded: 50, 50"), chat);
        } finally {
            game.stop();
        }
    }
}
