/*
 * Checks that the map in 3D switches Voxy's environmental fog off, V and Escape give it back, and
 * with Remove fog set to Off the fog stays on in 3D.
 */
package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.MapViewState;

import me.cortex.voxy.client.config.VoxyConfig;

import org.junit.jupiter.api.Test;

class Map3dFogTest {

    @Test
    void voxyFogIsOffIn3dBackOnVAndEscAndKeptWhenTheSettingIsOff() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        // 311 47 is the mode bar's 3D button.
        game.play("ticks 5", "key M", "ticks 1", "click 311 47", "ticks 1");
        assertFalse(VoxyConfig.CONFIG.useEnvironmentalFog);
        // V switches the view to 2D, which restores fog; the second V returns to 3D and removes it
        // again.
        game.play("key V", "ticks 1");
        assertTrue(VoxyConfig.CONFIG.useEnvironmentalFog);
        game.play("key V", "ticks 1");
        assertFalse(VoxyConfig.CONFIG.useEnvironmentalFog);
        game.play("key ESCAPE", "ticks 1");
        assertTrue(VoxyConfig.CONFIG.useEnvironmentalFog);
        // The map opens in 3D again; "Remove fog" stepped from On to Nether only to Off gives the fog back.
        String set = game.play("key M", "ticks 1", "click 300 19", "ticks 1", "click 61 21", "type fog", "ticks 1",
                "click 395 91", "click 395 91", "ticks 1", "look");
        // The map reopened in 3D, yet the fog is on because the setting now reads Off.
        assertTrue(set.contains(" Off\n") && !MapViewState.twoD, set);
        assertTrue(VoxyConfig.CONFIG.useEnvironmentalFog);
    }
}
