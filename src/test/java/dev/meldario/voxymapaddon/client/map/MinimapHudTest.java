package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

import org.junit.jupiter.api.Test;

class MinimapHudTest {

    @Test
    void theMinimapShowsTerrainRadarPlayersWaypointsZoomsAndInfoLinesAndOverlays() throws Exception {
        StartedGame game = StartedGame.start("");
        System.setProperty("voxymap.tickMillis", "10");
        String out = game.play("ticks 20", "/summon zombie ~6 ~ ~", "/summon pig ~-6 ~ ~", "/summon wolf ~ ~ ~6",
                "player Alex 10.5 75 -9.5", "/voxymap waypoint add overworld 20 ~ 10 3 Home", "ticks 2", "look");
        assertTrue(out.contains("Alex") && out.contains("0 · 75 · 0") && out.contains("Plains"), out);
        // The radar's mobs are dots in their category's colour: hostile, neutral, passive.
        Set<Integer> colours = Minecraft.getInstance().gui.guiRenderState().fills.stream()
                .map(GuiRenderState.Fill::color).collect(Collectors.toSet());
        assertTrue(colours.containsAll(Set.of(0xFFFF5555, 0xFFFFC94D, 0xFF7CFC6E)), colours.toString());
        // Terrain around the player, computed from the loaded chunks by the tile worker.
        assertEquals(0xFF, settled(game, 0, 0, 0) >>> 24);

        // Zoom in puts the waypoint farther out, zoom out back; the held Z key enlarges the map.
        String home = home(out);
        assertNotEquals(home, home(game.play("key EQUAL", "ticks 1", "look")));
        assertEquals(home, home(game.play("key MINUS", "ticks 1", "look")));
        game.play("hold Z 1");
        assertTrue(MinimapRenderer.lastDisplaySize() > 128, "held: " + MinimapRenderer.lastDisplaySize());
        game.play("ticks 1");
        assertEquals(128, MinimapRenderer.lastDisplaySize());

        // Settings: on the Minimap page the corner goes top right, on Minimap Info the other five lines on.
        game.play("key M", "ticks 1", "click 297 18", "ticks 1", "click 396 49", "click 396 49", "click 396 49",
                "ticks 1", "click 395 163", "click 396 49", "ticks 1", "click 387 97", "click 387 141", "click 387 163",
                "click 387 185", "scroll 200 150 -10");
        Thread.sleep(200); // the list's eased scroll lands within the next frame
        String rows = game.play("ticks 1", "look");
        Matcher facing = Pattern.compile("text 41 (\\d+) Facing\\n").matcher(rows);
        assertTrue(facing.find(), rows);
        game.play("click 387 " + facing.group(1));
        out = game.play("key ESCAPE", "key ESCAPE", "ticks 1", "look");
        for (String line : new String[]{"text 352 12 N", "Nether: 0, 0", "Light: 0 block, 15 sky", "Day 1, 06:", "Chunk 0, 0 (0, 0)",
                "Facing south (+Z) 180°"}) {
            assertTrue(out.contains(line), out);
        }

        // Overlays page: slime chunks tint only the slime chunks; spawn light and biomes tint the rest.
        long seed = Minecraft.getInstance().getSingleplayerServer().overworld().getSeed();
        int slime = -64;
        while (!MinimapOverlays.isSlimeChunk(seed, slime >> 4, 0)) slime += 16;
        int plain = MinimapOverlays.isSlimeChunk(seed, 0, 0) ? 16 : 0;
        int slimeBefore = settled(game, slime + 8, 8, 0);
        int plainBefore = settled(game, plain + 8, 8, 0);
        String overlays = "key M|ticks 1|click 297 18|ticks 1|" + "click 396 49|".repeat(6) + "ticks 1|%s|key ESCAPE|key ESCAPE";
        game.play(String.format(overlays, "click 387 97").split("\\|"));
        assertNotEquals(slimeBefore, settled(game, slime + 8, 8, slimeBefore));
        assertEquals(plainBefore, settled(game, plain + 8, 8, 0));
        game.play(String.format(overlays, "click 387 119|click 387 141").split("\\|"));
        assertNotEquals(plainBefore, settled(game, plain + 8, 8, plainBefore));
    }

    /** The minimap's pixel at the block once its tile is painted (opaque) and differs from {@code old}. */
    private static int settled(StartedGame game, int x, int z, int old) {
        for (int i = 0; i < 300 && (MinimapRenderer.mosaicAt(x, z) >>> 24 != 0xFF || MinimapRenderer.mosaicAt(x, z) == old); i++) {
            game.play("ticks 2");
        }
        return MinimapRenderer.mosaicAt(x, z);
    }

    /** Where the minimap drew the waypoint's initial. */
    private static String home(String out) {
        Matcher m = Pattern.compile("text (\\d+ \\d+) H\\n").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }
}
