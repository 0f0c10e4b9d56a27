/*
 * Runs a local relay server and two game instances to check map sharing end to end. The second
 * game explores out to x 3000 and shares, which shows a six-digit code. This game enters the code,
 * is asked to accept, and on accepting receives the terrain, which is compared block by block with
 * the server's chunk. A later decline returns the receiver to code entry, and an unknown code ends
 * in an HTTP 404 error. After each exchange the sender goes back to waiting. Both games reach the
 * relay through the same per-world address setting.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.SecondGame;
import dev.meldario.voxymapaddon.client.StartedGame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import voxymap.server.SyncRelayServer;

/// Two programs on one relay: a second game explores far away and shares, this one receives.
class MapShareTest {

    @TempDir
    Path senderDir;

    @Test
    void sharedTerrainArrivesOnConfirmWhileADeclineOrAWrongCodeBringsNone() throws Exception {
        try (SyncRelayServer relay = SyncRelayServer.start(0)) {
            // The address is built from the port the relay reports.
            String address = "127.0.0.1:" + relay.port();
            StartedGame game = StartedGame.start("voxy,bobby");
            Minecraft mc = Minecraft.getInstance();
            game.play("ticks 2");
            String world = MinimapRenderer.currentWorldId(mc);
            WaypointSyncSettings.setAddress(world, address);
            Files.createDirectories(senderDir.resolve("config"));
            // The sender's config is written before it starts, keyed by this game's world id so it
            // uses the same relay.
            Files.writeString(senderDir.resolve("config/voxymapaddon-waypoint-sync.properties"), "address." + world + "=" + address + "\n");

            try (SecondGame sender = new SecondGame(senderDir, "voxy,bobby")) {
                // Live ingest puts the chunks around x 3000 in the sender's Voxy; the map shares them.
                sender.play("move 3000 80 0", "ticks 60", "key M", "ticks 1", "click 300 19", "ticks 1", "click 61 21", "type share", "ticks 1");
                String shared = sender.play("click 349 91", "ticks 1", "look");
                // The share status line carries the code; the group captures its six digits for
                // the receiver to type.
                Matcher code = Pattern.compile(" (\\d{6}): Waiting for a …\n").matcher(shared);
                assertTrue(code.find(), shared);

                game.play("key M", "ticks 1", "click 300 19", "ticks 1", "click 61 21", "type receive", "ticks 1");
                game.play("click 349 91", "type " + code.group(1), "key ENTER");
                // Polls this game until the accept prompt appears.
                String ask = await(() -> game.play("ticks 1", "look"), "Accept ");
                assertTrue(Pattern.compile(" Accept \\d+").matcher(ask).find(), ask);
                // The sender waits for the receiver to accept, then sends and waits for the next one.
                await(() -> sender.play("ticks 1", "look"), " " + code.group(1) + ": Waiting for th…\n");
                game.play("click 349 91");
                // The receiver must report a positive added count and no skipped sections.
                assertTrue(await(() -> game.play("ticks 1", "look"), "Done: ").matches("(?s).* Done: [1-9]\\d* added, 0 ski…\n.*"));
                await(() -> sender.play("ticks 1", "look"), " " + code.group(1) + ": Waiting for a …\n");

                // The sender's terrain at x 3000, where this game never went, is now in its Voxy world.
                LevelChunk far = mc.getSingleplayerServer().getLevel(mc.level.dimension()).getChunk(3000 >> 4, 0);
                // The section index is the one holding the block just below standing height at x
                // 3000.5, shifted right by 4.
                int sy = ((int) mc.standingHeight(mc.level.dimension(), 3000.5, 0.5) - 1) >> 4;
                BlockState[] padded = VoxyWorldData.chunkSectionPadded(mc.level, 3000 >> 4, sy, 0);
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        // 3000 & ~15 is 2992, the chunk's first x.
                        BlockPos pos = new BlockPos((3000 & ~15) + x, (sy << 4) + y, 0);
                        // The padded section has a one-block border on every side, 18 wide. Local
                        // x, y at z 0 sits at ((y + 1) * 18 + 1) * 18 + x + 1, in y, z, x order.
                        assertEquals(far.getBlockState(pos), padded[((y + 1) * 18 + 1) * 18 + x + 1], pos.toString());
                    }
                }

                // A decline ends it for this receiver; the sender waits for the next one.
                game.play("click 349 91", "type " + code.group(1), "key ENTER");
                await(() -> game.play("ticks 1", "look"), "Accept ");
                // This click declines the offer, and the receiver's panel goes back to asking for
                // a code.
                assertTrue(game.play("click 349 91 3", "ticks 1", "look").contains(" Enter a code\n"));
                await(() -> sender.play("ticks 1", "look"), " " + code.group(1) + ": Waiting for a …\n");

                // A code nobody shares.
                String wrong = code.group(1).equals("123456") ? "654321" : "123456";
                game.play("click 349 91", "type " + wrong, "key ENTER");
                await(() -> game.play("ticks 1", "look"), " Error\n");
                assertEquals("HTTP 404", MapShareClient.receiveError());
            }
        }
    }

    /**
     * Calls look every 50 ms for up to 60 seconds and returns the first output that contains the
     * text. Otherwise it fails, showing the last output seen.
     */
    private static String await(Callable<String> look, String text) throws Exception {
        String seen = "";
        for (long end = System.nanoTime() + 60_000_000_000L; System.nanoTime() < end; Thread.sleep(50)) {
            seen = look.call();
            if (seen.contains(text)) return seen;
        }
        throw new AssertionError("no \"" + text + "\" in\n" + seen);
    }
}
