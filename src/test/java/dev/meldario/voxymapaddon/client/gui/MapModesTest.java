package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.MapLayers;
import dev.meldario.voxymapaddon.client.map.MapViewState;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;

import org.junit.jupiter.api.Test;

class MapModesTest {

    @Test
    void theModeBarSwitchesCavesLayersTimeWeatherAnd3dWithVoxy() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        game.play("ticks 5", "key M", "ticks 1");
        // Caves, then layers (the player stands at Y 75: the slice starts at 78), and ] a slice up.
        String out = game.play("click 366 73", "click 331 99", "key 48", "ticks 1", "look");
        assertTrue(out.contains("Caves · Y 79") && MapViewState.cave && MapViewState.layers && MapViewState.sliceY == 79, out);
        // The slice row pushed the time and weather rows down.
        out = game.play("click 402 199", "click 402 225", "ticks 1", "look");
        assertTrue(out.contains("Time: Morning") && out.contains("Weather: Rain"), out);
        // 3D puts the map camera above the view centre, looking down; V goes back to 2D.
        game.play("click 311 47", "ticks 1");
        assertTrue(!MapViewState.twoD && VoxyMapCameraController.isActive()
                && VoxyMapCameraController.cameraY() > VoxyMapCameraController.centerY() + 500);
        // A server that forbids caves takes the layer cut away, though layers stay switched on.
        game.play("system §v§o§x§y§m§a§p§n§o§c§a§v§e§s", "ticks 1");
        assertTrue(MapViewState.layers && MapLayers.cutY() == 1.0e8f);
        game.play("key V", "ticks 1");
        assertFalse(VoxyMapCameraController.isActive());
    }
}
