/*
 * Runs the waypoint add command four times and checks both the chat replies and the saved
 * properties file. Each saved waypoint is a group of id.name, id.x, id.y, id.z and id.color keys
 * sharing an id that also has an .order key. The test walks the .order keys to rebuild one line
 * per waypoint.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Properties;

import dev.meldario.voxymapaddon.client.StartedGame;
import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class WaypointAddCommandTest {

    @Test
    void addsAtTheGivenOrThePlayersHeightAndRefusesAnUnknownDimension() throws Exception {
        StartedGame game = StartedGame.start("");
        String out = game.play("/voxymap waypoint add overworld 100 64 -50 3 Home",
                "/voxymap waypoint add overworld 10 ~ 20 4 Tilde",
                "/voxymap waypoint add overworld 10 unknown 20 4 Unknown",
                "/voxymap waypoint add mars 1 2 3 4 Mars", "look");
        // A y of ~ or any non-number is accepted and falls back to the player's height; only the
        // unknown dimension is refused, so three waypoints are saved.
        assertTrue(out.contains("chat Added waypoint Home.\nchat Added waypoint Tilde.\nchat Added waypoint Unknown.\n"
                + "chat Could not add the waypoint.\n"), out);

        AtomicPropertiesWriter.flush();
        Properties saved = new Properties();
        saved.load(Files.newBufferedReader(game.gameDir.resolve("config/voxymapaddon-waypoints.properties")));
        StringBuilder found = new StringBuilder();
        for (String key : saved.stringPropertyNames()) {
            if (!key.endsWith(".order")) continue;
            String id = key.substring(0, key.length() - ".order".length());
            for (String part : new String[] {"name", "x", "y", "z", "color"}) found.append(saved.getProperty(id + "." + part)).append(' ');
            found.append('\n');
        }
        double y = Minecraft.getInstance().player.getY();
        assertEquals(3, found.toString().lines().count(), found.toString());
        // x and z gain .5 to sit on the block centre (100 → 100.5, -50 → -49.5), and y is stored
        // as given. Colour index 3 is saved as ff00aaaa and index 4 as ffaa0000.
        assertTrue(found.toString().contains("Home 100.5 64.0 -49.5 ff00aaaa \n"), found.toString());
        assertTrue(found.toString().contains("Tilde 10.5 " + y + " 20.5 ffaa0000 \n"), found.toString());
        assertTrue(found.toString().contains("Unknown 10.5 " + y + " 20.5 ffaa0000 \n"), found.toString());
    }
}
