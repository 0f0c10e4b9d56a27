/*
 * Opens the minimap layout screen through the mod menu, then reads the saved settings file after
 * each input. A drag must switch the corner to custom with an x above 0.5, the right arrow must
 * raise that x, and a click on the reset control must return the corner to top left.
 */
package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.AtomicPropertiesWriter;

import org.junit.jupiter.api.Test;

class MinimapLayoutTest {

    @Test
    void dragAndNudgeStoreThePositionAndResetReturnsIt() throws Exception {
        StartedGame game = StartedGame.start("modmenu");
        // Settings, three sections on to Minimap, then its "Move minimap" row.
        game.play("modmenu voxymapaddon", "ticks 1", "click 408 40", "click 408 40", "click 408 40", "ticks 1", "click 380 176", "ticks 1");
        // The three clicks at the same spot step through the sections, so the row click lands on
        // the layout screen.
        assertTrue(game.play("look").contains("screen " + MinimapLayoutScreen.class.getName()));

        game.play("drag 40 40 200 100", "ticks 1");
        Properties dragged = settings(game);
        assertEquals("custom", dragged.getProperty("minimapCorner"));
        double x = Double.parseDouble(dragged.getProperty("minimapX"));
        // The drag ends at x 200 of a 40 start, far enough right that the stored x passes 0.5.
        assertTrue(x > 0.5, dragged.toString());

        game.play("key RIGHT", "ticks 1");
        assertTrue(Double.parseDouble(settings(game).getProperty("minimapX")) > x);

        game.play("click 270 150", "ticks 1");
        assertEquals("top_left", settings(game).getProperty("minimapCorner"));
    }

    private static Properties settings(StartedGame game) throws Exception {
        // Pending writes are flushed first, so the file read below holds what the last input set
        // rather than an older state.
        AtomicPropertiesWriter.flush();
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(game.gameDir.resolve("config/voxymapaddon.properties"))) {
            properties.load(reader);
        }
        return properties;
    }
}
