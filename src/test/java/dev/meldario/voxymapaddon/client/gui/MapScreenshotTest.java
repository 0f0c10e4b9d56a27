/*
 * Adds a waypoint, opens the map, sets the screenshot row to "With markers" and presses F2. It
 * then checks the captured frame against the map's own labels.
 */
package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class MapScreenshotTest {

    @Test
    void f2WithMarkersDrawsTheMapAndItsMarkersOnly() throws Exception {
        StartedGame game = StartedGame.start("");
        game.play("/voxymap waypoint add overworld 10 64 10 3 Home", "ticks 5", "key M", "ticks 1");
        // Settings, the screenshot row set to "With markers", then F2.
        String set = game.play("click 300 19", "ticks 1", "click 61 21", "type screenshot", "ticks 1", "click 395 91", "ticks 1", "look");
        assertTrue(set.contains(" With markers\n"), set);
        String shot = game.play("key ESCAPE", "key F2", "ticks 1", "look");
        // The frame must still draw the waypoint's letter H.
        assertTrue(shot.contains("text 217 122 H\n"), shot);
        // The frame must contain none of the weather line, the dimension name or the 100 m scale.
        assertFalse(shot.contains(" Weather: Clear\n") || shot.contains(" Overworld\n") || shot.contains(" 100 m\n"), shot);
    }
}
