package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;

import org.junit.jupiter.api.Test;

class WaypointLabelsTest {

    @Test
    void aWaypointInViewGetsItsLabelOnTheHudAndABeamInTheLevel() throws Exception {
        StartedGame game = StartedGame.start("");
        // Home is 20 east and 10 south of the player, who faces south: off screen, but its beam is drawn.
        String out = game.play("ticks 5", "/voxymap waypoint add overworld 20 ~ 10 3 Home", "ticks 1", "look");
        assertFalse(out.contains("Home\n"), out);
        List<SubmitNodeCollector.Beam> beams = Minecraft.getInstance().levelSubmits.beams;
        assertEquals(1, beams.size(), beams.toString());
        // The beam stands at the waypoint, relative to the camera at the player's eyes.
        assertEquals(20.0F, beams.get(0).x(), 0.01F);
        assertEquals(10.0F, beams.get(0).z(), 0.01F);
        // Turned towards it, the pin shows its name and distance.
        out = game.play("/tp @s ~ ~ ~ -63 0", "ticks 1", "look");
        assertTrue(out.contains(" Home\n") && out.contains(" 22 m\n"), out);
    }
}
