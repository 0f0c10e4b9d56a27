/*
 * Exercises the map's objects panel in a started game that has two waypoints and a second player.
 * The search box narrows the rows, and keys and clicks change the filter and the sort. Hover
 * buttons on a player's row follow or hide that player, and on a waypoint's row they route to,
 * edit or delete it. Results are read from the drawn frame's text lines and from the settings and
 * waypoint store. The shared until helper repeats a step list until the frame shows the expected
 * text.
 */
package dev.meldario.voxymapaddon.client.gui;

import static dev.meldario.voxymapaddon.client.gui.MapScreenTest.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.bobby.WorldId;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.WaypointManager;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;

class ObjectsPanelTest {

    @Test
    void theObjectsPanelSearchesFiltersSortsAndActsOnItsRows() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        System.setProperty("voxymap.tickMillis", "10");
        game.play("ticks 5", "/voxymap waypoint add overworld 100 70 50 3 Home",
                "/voxymap waypoint add overworld -200 ~ 300 5 Mine", "player Alex 150 70 -100", "key M", "ticks 1", "key O");
        // The panel glides open over 190 ms of frame time: 20 ticks of at least 10 ms, however cheap the frames.
        until(game, "text 33 44 Search…", "ticks 20", "look");
        // Rows start at y 82, nearest first: the own player, Home, Alex, Mine.
        String out = game.play("click 100 44", "type mi", "ticks 1", "look");
        // Typing "mi" leaves Mine alone: no row is drawn at the second position, y 100.
        assertTrue(out.contains("text 36 82 Mine") && !out.contains("text 36 100"), out);
        out = game.play("key 42", "key 42", "key ENTER", "click 122 63", "ticks 1", "look");
        // The filter now lists only players: the own player first, then Alex, and nothing at the
        // third row.
        assertTrue(out.contains("text 36 82 Player") && out.contains("text 36 100 Alex") && !out.contains("text 36 118"), out);
        out = game.play("click 22 63", "click 225 44", "ticks 1", "look");
        // After the sort switch to Name, Alex comes first and the own player moves down to y 136.
        assertTrue(out.contains("Name") && out.contains("text 36 82 Alex") && out.contains("text 36 136 Player"), out);
        // Under the pointer another player's row offers follow and hide (2D has no focus).
        out = until(game, "Stop following", "scroll 100 82 0", "ticks 2", "click 246 82", "ticks 1", "look");
        // The button right of follow hides the hovered player.
        game.play("click 260 82", "ticks 1");
        // The test takes the level's second player as Alex.
        Player alex = Minecraft.getInstance().level.players().get(1);
        assertTrue(out.contains("Stop following") && VoxyMapSettings.playerHidden(alex.getUUID()), out);
        // Home's row: route, edit (✎) and delete.
        assertTrue(until(game, "chat Route to Home", "scroll 100 100 0", "ticks 2", "click 232 100", "ticks 5", "look")
                .contains("chat Route to Home"));
        // On a waypoint's row the button at x 246 is edit, so the edit screen opens.
        out = game.play("click 246 100", "ticks 1", "look");
        assertTrue(out.contains("Edit Waypoint"), out);
        game.play("key ESCAPE");
        out = until(game, "Delete\\?", "scroll 100 100 0", "ticks 2", "click 260 100", "ticks 1", "look");
        // Once the row shows the Delete? prompt, clicking x 246 confirms it.
        game.play("click 246 100", "ticks 1");
        String world = WorldId.of(Minecraft.getInstance().level).getWorldId();
        // Two waypoints were added, so one left means Home was removed.
        assertEquals(1, WaypointManager.forWorld(world).size(), out);
    }
}
