package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class WindowMapTest {

    @Test
    void withSpatialGuiMOpensTheWindowMapWithItsFlatChartMarkersAndFullMapButton() throws Exception {
        StartedGame game = StartedGame.start("spatial-gui");
        String out = game.play("ticks 20", "/voxymap waypoint add overworld 20 ~ 10 3 Home", "player Alex 10.5 75 -29.5",
                "key M", "ticks 1", "scroll 213 120 0", "ticks 1", "look");
        // 3D is selected by default but needs OpenGL: the flat chart shows and the footer says why.
        assertTrue(out.contains("screen " + WindowMapScreen.class.getName()) && out.contains("text 89 29 Map")
                && out.contains("3D could not start"), out);
        // The flat chart: the region textures of the chunks around the player.
        assertTrue(Minecraft.getInstance().gui.guiRenderState().blits.stream()
                .anyMatch(blit -> blit.texture().equals("voxymapaddon:flat_map/0_0")));
        // Markers 1 px per block from the player in the middle: Home 20 east, Alex 30 north; the cursor's block.
        assertTrue(out.contains("text 221 143 Home") && out.contains("text 211 80 Alex") && out.contains("text 115 29 0, -5"), out);
        // The mode button to flat; a drag pans, D pans east, C centres again and the wheel zooms.
        out = game.play("click 151 33", "drag 213 120 113 120", "ticks 1", "look");
        assertTrue(out.contains("text 89 200 Drag to pan") && out.contains("text 121 138 Home"), out);
        assertFalse(game.play("hold D 10", "look").contains("text 121 138 Home"));
        out = game.play("key C", "scroll 213 120 2", "ticks 1", "look");
        assertTrue(out.contains("text 232 144 Home") && out.contains("text 115 29 0, -1"), out);
        assertTrue(game.play("key M", "ticks 1", "look").contains("screen none"));
        out = game.play("key M", "ticks 1", "click 300 33", "ticks 1", "look");
        assertTrue(out.contains("screen " + MapScreen.class.getName()), out);
        // Its setting off (Settings, "Spatial GUI window map"), M opens the full map instead.
        game.play("click 297 18", "ticks 1", "click 100 21", "type Spatial", "ticks 1", "click 387 91",
                "key ESCAPE", "key ESCAPE", "key ESCAPE");
        assertTrue(game.play("key M", "ticks 1", "look").contains("screen " + MapScreen.class.getName()));
    }
}
