package dev.meldario.voxymapaddon.client.gui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.Map2dEngine;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class MapScreenTest {

    /** Plays the lines again until their output matches, for the map's background work. */
    static String until(StartedGame game, String regex, String... lines) {
        String out = "";
        for (int i = 0; i < 300 && !Pattern.compile(regex).matcher(out).find(); i++) out = game.play(lines);
        return out;
    }

    @Test
    void mOpensTheMapOfTheLoadedChunksThatPansZoomsCentresAndCloses() throws Exception {
        StartedGame game = StartedGame.start("");
        System.setProperty("voxymap.tickMillis", "10");
        assertTrue(game.play("ticks 5", "key M", "ticks 1", "look").contains("screen " + MapScreen.class.getName()));
        // The pointer in the middle (bpp 2): the readout under it gains the ground's height once the
        // chunks around the player are computed into the map.
        String out = until(game, "text \\d+ 220 -1, \\d+, 0", "scroll 213 120 0", "ticks 5", "look");
        for (int i = 0; i < 100 && Map2dEngine.get().tiles().drawnTiles() == 0; i++) game.play("ticks 1");
        assertTrue(Map2dEngine.get().tiles().drawnTiles() > 0, out);
        // A drag of 100 px to the left moves the view 200 blocks east; the wheel zooms in.
        out = game.play("drag 213 120 113 120", "scroll 213 120 2", "ticks 1", "look");
        assertTrue(out.contains(" 199, ") && out.contains("50 m"), out);
        // Keys: D held pans east, minus zooms out, C centres on the player again.
        out = game.play("hold D 5", "key 45", "key 45", "ticks 1", "look");
        assertTrue(!out.contains(" 199, ") && out.contains("100 m"), out);
        assertTrue(until(game, "text \\d+ 220 -1, \\d+, 0", "key C", "ticks 1", "look").contains("-1, "));
        out = game.play("key H", "ticks 1", "look");
        assertTrue(out.contains("Drag the map") && out.contains("Press H to close"), out);
        assertTrue(game.play("key H", "key ESCAPE", "ticks 1", "look").contains("screen none"));
        assertTrue(game.play("key M", "ticks 1", "key M", "ticks 1", "look").contains("screen none"));
    }
}
