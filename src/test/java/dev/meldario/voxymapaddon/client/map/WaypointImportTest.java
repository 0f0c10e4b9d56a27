/*
 * Writes waypoint files for two other map tools into the game folder, then drives the import
 * screen. The screen scans in the background and lists one row per set with its source, folder
 * name, count and dimension. Importing a set adds only waypoints not already present. The Nether
 * set cannot be imported while the player is in the Overworld.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class WaypointImportTest {

    @Test
    void theImportScreenListsEachSetAndImportsTheOverworldOnesSkippingDuplicates() throws Exception {
        StartedGame game = StartedGame.start("");
        Path xaero = game.gameDir.resolve("xaero/minimap/Multiplayer_example");
        // Of these three Overworld lines, Base duplicates the waypoint added below, and Mine has ~
        // for y and true in its seventh field. Death, the one left out of the listed count of 2,
        // has 1 in its eighth field where the others have 0.
        write(xaero.resolve("dim%0/mw$default_1.txt"), "waypoint:Base:B:100:64:-50:3:false:0:gui.xaero_default:false:0:0:false\n"
                + "waypoint:Mine:M:20:~:30:5:true:0:gui.xaero_default:false:0:0:false\n"
                + "waypoint:Death:D:1:2:3:0:false:1:gui.xaero_default:false:0:0:false\n");
        write(xaero.resolve("dim%-1/mw$default_1.txt"), "waypoint:Fortress:F:10:70:10:4:false:0:gui.xaero_default:false:0:0:false\n");
        write(game.gameDir.resolve("journeymap/data/sp/world/waypoints/Tower.json"),
                "{\"name\":\"Tower\",\"x\":-200,\"y\":90,\"z\":40,\"r\":255,\"g\":0,\"b\":0,\"dimensions\":[\"minecraft:overworld\"]}");

        // Base is there already; the list's Import button opens the import screen, which scans in the background.
        String list = game.play("/voxymap waypoint add overworld 100 64 -50 3 Base", "key U", "ticks 1", "click 365 42", "ticks 1", "look");
        // Polls up to 100 times, 20 ms apart, while the scan's Searching text is still shown.
        for (int i = 0; i < 100 && list.contains("Searching"); i++) {
            Thread.sleep(20);
            list = game.play("ticks 1", "look");
        }
        assertTrue(list.contains("text 24 52 Xaero  Multiplayer_example\ntext 24 63 2 waypoints from the Overworld\n"
                + "text 24 80 JourneyMap  world\ntext 24 91 1 waypoints from the Overworld\n"
                + "text 24 108 Xaero  Multiplayer_example\ntext 24 119 1 waypoints from the Nether\n"), list);

        // The Nether set's button is off in the Overworld; the Xaero Overworld set brings Mine, and Base is skipped.
        assertFalse(game.play("click 350 116", "ticks 1", "look").contains("Imported"));
        assertTrue(game.play("click 350 60", "ticks 1", "look").contains("Imported 1 waypoints, skipped 1."));
        AtomicPropertiesWriter.flush();
        String waypoints = Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoints.properties"));
        // Only the chosen set is imported: neither the Nether waypoint nor the JSON file's Tower
        // is saved.
        assertTrue(waypoints.contains("name=Mine") && !waypoints.contains("name=Fortress") && !waypoints.contains("name=Tower"));
        // Mine, the one waypoint imported, is the one with true in its seventh field, and the
        // prefs file gains a hidden entry.
        assertTrue(Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoint-prefs.properties")).contains("=hidden"));
    }

    private static void write(Path file, String text) throws Exception {
        // createDirectories returns the parent folder, so the file is written inside folders
        // created on the spot.
        Files.writeString(Files.createDirectories(file.getParent()).resolve(file.getFileName()), text);
    }
}
