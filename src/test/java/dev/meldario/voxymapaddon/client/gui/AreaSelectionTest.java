/*
 * Checks the map's right-drag area selection: the menu it opens shows the block range, and its
 * entries copy that range to the clipboard, add four corner waypoints, and save a screenshot of
 * the area.
 */
package dev.meldario.voxymapaddon.client.gui;

import static dev.meldario.voxymapaddon.client.gui.MapScreenTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.map.WaypointManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class AreaSelectionTest {

    @Test
    void aRightDragSelectsChunksToCopyShootOrMark() throws Exception {
        StartedGame game = StartedGame.start("");
        System.setProperty("voxymap.tickMillis", "10");
        game.play("ticks 5", "key M", "ticks 1");
        // Waits until the centre readout shows the ground height, so the map has been computed
        // before selecting.
        until(game, "text \\d+ 220 -1, \\d+, 0", "scroll 213 120 0", "ticks 5", "look");
        // Chunks -8..4 by -5..5 (bpp 2); the menu opens at the release point.
        String select = "drag 150 80 250 160 3";
        String out = game.play(select, "ticks 1", "look");
        // Whole chunks are taken: -8..4 is 13 chunks, x -128..79 is 208 blocks; -5..5 is 11
        // chunks, z -80..95 is 176 blocks.
        assertTrue(out.contains("-128 -80 → 79 95 (208×176)") && out.contains("Mark the corners"), out);
        game.play("click 260 182");
        assertEquals("-128 -80 → 79 95 (208×176)", Minecraft.getInstance().keyboardHandler.getClipboard());

        // The drag is repeated so that a fresh menu opens for each entry.
        game.play(select, "click 260 218", "ticks 1");
        List<String> names = WaypointManager.forWorld(WorldId.of(Minecraft.getInstance().level).getWorldId())
                .stream().map(WaypointManager.Waypoint::name).toList();
        // Corners are named clockwise from north-west, and the exact list shows no other waypoint
        // exists in this world.
        assertEquals(List.of("NW", "NE", "SE", "SW"), names);

        game.play(select, "click 260 200");
        Path shots = game.gameDir.resolve("screenshots");
        // The screenshot is written in the background, so the chat line is polled for.
        until(game, "chat Saved screenshot", "ticks 5", "look");
        try (Stream<Path> files = Files.list(shots)) {
            Path png = files.filter(p -> p.getFileName().toString().startsWith("voxymap-area-")).findFirst().orElseThrow();
            assertTrue(Files.size(png) > 1000);
        }
    }
}
