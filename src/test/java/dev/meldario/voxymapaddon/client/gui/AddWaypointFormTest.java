package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.AtomicPropertiesWriter;

import org.junit.jupiter.api.Test;

/// The add-waypoint key, unbound by default, bound to B in the map's settings, opens the form at the
/// player (0.5, 75, 0.5). Clicks go to where the frame drew the fields: x (67 82), y (168 82), z
/// (269 82) and Teleport (189 208).
class AddWaypointFormTest {

    @Test
    void theKeyOpensTheFormAtThePlayerShowsItsErrorsSavesAndTeleports() throws Exception {
        StartedGame game = StartedGame.start("");
        game.play("key M", "ticks 1", "click 295 19", "ticks 1", "click 61 21", "type Add waypoint", "ticks 1",
                "click 343 91", "key B", "key ESCAPE", "key ESCAPE", "key ESCAPE");
        String form = game.play("key B", "ticks 1", "look");
        assertTrue(form.contains("screen " + WaypointEditScreen.class.getName()), form);
        assertTrue(form.contains("text 67 48 Waypoint 1\n") && form.contains("text 67 82 0\ntext 168 82 75\ntext 269 82 0\n"), form);

        List<String> clear = new ArrayList<>(Collections.nCopies("Waypoint 1".length(), "key BACKSPACE"));
        clear.addAll(List.of("key ENTER", "ticks 1", "look"));
        assertTrue(game.play(clear.toArray(String[]::new)).contains("Enter a name."));
        assertTrue(game.play("type Camp", "key ENTER", "ticks 1", "look").contains("screen none"));
        AtomicPropertiesWriter.flush();
        String saved = Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoints.properties"));
        assertTrue(saved.contains("name=Camp\n") && saved.contains(".x=0.5\n") && saved.contains(".y=75.0\n"), saved);

        // Each click puts the cursor before the field's text: x becomes 40, z -30, y x75 until its x is deleted.
        String bad = game.play("key B", "ticks 1", "click 67 82", "type 4", "click 269 82", "type -3",
                "click 168 82", "type x", "click 189 208", "ticks 1", "look");
        assertTrue(bad.contains("Coordinates must be whole numbers."), bad);
        String moved = game.play("click 168 82", "key DELETE", "click 189 208", "ticks 1", "look");
        assertTrue(moved.contains("screen none\n"), moved);
        assertTrue(moved.contains("player minecraft:overworld 40.5 75.0 -29.5 health 20\n"), moved);
        assertTrue(moved.contains("chat Teleported Player to 40.5, 75.0, -29.5\n"), moved);
    }
}
