/*
 * Without Voxy in the mods list, both ways into 3D are refused with a chat message, the view stays
 * 2D and the map camera never becomes active.
 */
package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.MapViewState;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import org.junit.jupiter.api.Test;

class Map3dWithoutVoxyTest {

    @Test
    void withoutVoxyTheMapStays2dAndSaysWhy() throws Exception {
        StartedGame game = StartedGame.start("");
        // The 3D button of the mode bar, then the V key.
        String out = game.play("ticks 5", "key M", "ticks 1", "click 311 47", "key V", "ticks 1", "look");
        // The output is checked only for the message appearing at least once after both attempts.
        assertTrue(out.contains("chat Voxy is not installed") && MapViewState.twoD, out);
        assertFalse(VoxyMapCameraController.isActive());
    }
}
