/*
 * Checks that joining a server empties the minimap's tile cache. It first waits for a singleplayer
 * tile to appear, then confirms the tile is gone one tick after the join.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ConnectionChangeTest {

    @Test
    void joiningAServerDropsTheMinimapTilesOfTheSingleplayerLevel() throws Exception {
        StartedGame game = StartedGame.start("");
        // Reflection reads the renderer's private static tile cache so the test can inspect it
        // directly.
        Field field = MinimapRenderer.class.getDeclaredField("TILES");
        field.setAccessible(true);
        MinimapTileCache tiles = (MinimapTileCache) field.get(null);
        // Ticks one at a time, at most 100 times, until the tile at 0, 0 exists.
        for (int i = 0; i < 100 && tiles.cached(0, 0) == null; i++) game.play("ticks 1");
        assertNotNull(tiles.cached(0, 0));
        // The server hides the minimap, so no later frame rebinds its tiles to the new level.
        game.play("join play.example.net A server §v§o§x§y§m§a§p§n§o§m§i§n§i§m§a§p", "ticks 1");
        assertTrue(tiles.cached(0, 0) == null, "a tile of the singleplayer level is kept");
    }
}
