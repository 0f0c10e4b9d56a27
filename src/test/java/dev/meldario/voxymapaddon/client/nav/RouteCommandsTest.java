/*
 * Drives one started game with voxy and bobby through the route command from start to end. It
 * routes to coordinates, then checks the HUD text, the route line at the centre of the minimap and
 * the arrival message. It then routes to a named waypoint, stops navigation and asks for an
 * unknown waypoint. A second game with no mods checks that the command is not registered.
 */
package dev.meldario.voxymapaddon.client.nav;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.SecondGame;
import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.MinimapPlacement;

import java.nio.file.Files;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class RouteCommandsTest {

    @Test
    void withVoxyARoutePlansOverTheTerrainShowsItsHudAndLineAndArrives() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        // The loaded chunks reach Voxy through the live ingest, two a tick.
        game.play("ticks 400", "/voxymap route 200 -100");
        String out = "";
        // How many ticks a route takes to report is unknown, so the chat is polled up to 300
        // times, 5 ticks each (at most 1500 ticks), until "Route to" appears.
        for (int i = 0; i < 300 && !out.contains("chat Route to"); i++) out = game.play("ticks 5", "look");
        // The HUD line is drawn at y 11 and shows the target, a distance in metres and a time in
        // minutes, separated by "·".
        assertTrue(out.matches("(?s).*text \\d+ 11 Walk to 200 / -100 · \\d+ m · \\d+ min\n.*")
                && out.contains("chat Route to 200 / -100: ") && !out.contains("No path found"), out);
        // The route's line on the minimap starts at its centre, the player, in the colour of its first leg.
        int colour = RouteHud.color(Navigator.polyline().getFirst());
        MinimapPlacement.Placement map = MinimapRenderer.lastPlacement();
        // The centre of the minimap is its placement corner plus half its displayed size; some
        // fill must cover that pixel in the route's colour.
        int x = map.x() + MinimapRenderer.lastDisplaySize() / 2;
        int y = map.y() + MinimapRenderer.lastDisplaySize() / 2;
        assertTrue(Minecraft.getInstance().gui.guiRenderState().fills.stream().anyMatch(f -> f.color() == colour
                && f.x0() <= x && x < f.x1() && f.y0() <= y && y < f.y1()));
        // Moving to 200.5 / -99.5, the centre of block 200 / -100, and ticking once must report
        // arrival.
        assertTrue(game.play("move 200.5 70 -99.5", "ticks 1", "look").contains("chat Arrived at 200 / -100."));

        // The waypoint is saved as "Home" but asked for as "home", so the test expects the name
        // match to ignore case.
        out = game.play("/voxymap waypoint add overworld 40 ~ 40 3 Home", "/voxymap route waypoint home", "look");
        for (int i = 0; i < 300 && !out.contains("chat Route to Home"); i++) out = game.play("ticks 5", "look");
        assertTrue(out.contains("Walk to Home"), out);
        // After the stop, the "Walk to" HUD line must be gone, and the unknown name gives its own
        // chat message.
        out = game.play("/voxymap route stop", "/voxymap route waypoint Nowhere", "ticks 1", "look");
        assertTrue(out.contains("chat Navigation stopped.") && out.contains("chat No waypoint named Nowhere here.")
                && !out.contains("Walk to"), out);

        // Without Voxy the route command does not exist.
        out = SecondGame.run(Files.createTempDirectory("voxymap-game"), "", "ticks 1", "/voxymap route 200 -100", "look");
        assertTrue(out.contains("chat Unknown or incomplete command"), out);
        assertFalse(out.contains("Route to"), out);
    }
}
