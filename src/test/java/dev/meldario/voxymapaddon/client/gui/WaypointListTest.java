package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.AtomicPropertiesWriter;

import org.junit.jupiter.api.Test;

/// The list opened with its key (U) in the started program. Clicks go to where the frame drew the
/// controls: the search box (30 38), sort (198 38), Import (357 38), and the first row's
/// visibility (325 71) and delete (366 71) buttons.
class WaypointListTest {

    @Test
    void listsSearchesSortsPagesWithNAndKCyclesVisibilityDeletesAndOpensImport() throws Exception {
        StartedGame game = StartedGame.start("");
        List<String> lines = new ArrayList<>(List.of("/voxymap waypoint add overworld 5 64 0 1 Zed"));
        for (int i = 1; i <= 8; i++) lines.add("/voxymap waypoint add overworld " + i * 10 + " 64 0 " + i + " P" + i);
        lines.addAll(List.of("key U", "ticks 1", "look"));
        // Nearest first, with the distance from the player at (0.5, 75, 0.5); nine rows, five in view.
        String first = game.play(lines.toArray(String[]::new));
        assertTrue(first.contains("screen " + WaypointListScreen.class.getName()), first);
        assertTrue(first.contains("text 48 65 Zed\ntext 48 76 5, 64, 0  ·  12 m\n"), first);
        assertTrue(first.contains(" P1\n") && !first.contains(" P8\n"), first);

        // N pages down to the end of the list, K back up.
        String down = game.play("key N", "ticks 1", "look");
        assertTrue(down.contains(" P8\n") && !down.contains(" P1\n"), down);
        String up = game.play("key K", "ticks 1", "look");
        assertTrue(up.contains("text 48 65 Zed\n") && !up.contains(" P8\n"), up);

        String search = game.play("click 30 38", "type p3", "ticks 1", "look");
        assertTrue(search.contains("text 48 65 P3\n") && !search.contains(" Zed\n"), search);
        String byName = game.play("key BACKSPACE", "key BACKSPACE", "click 198 38", "ticks 1", "look");
        assertTrue(byName.contains("Name") && byName.contains("text 48 65 P1\n") && !byName.contains(" Zed\n"), byName);

        assertTrue(game.play("click 325 71", "ticks 1", "look").contains("Shown: Both maps"));
        AtomicPropertiesWriter.flush();
        assertTrue(Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoint-prefs.properties")).contains("=maps\n"));

        assertTrue(game.play("click 366 71", "ticks 1", "look").contains("Sure?"));
        assertTrue(game.play("click 366 71", "ticks 1", "look").contains("Deleted P1."));
        AtomicPropertiesWriter.flush();
        String saved = Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoints.properties"));
        assertTrue(saved.contains("name=P2\n") && !saved.contains("name=P1\n"), saved);

        assertTrue(game.play("click 357 38", "ticks 1", "look").contains("screen " + WaypointImportScreen.class.getName()));
    }
}
