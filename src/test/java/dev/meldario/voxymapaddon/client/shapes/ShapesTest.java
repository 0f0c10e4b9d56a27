package dev.meldario.voxymapaddon.client.shapes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class ShapesTest {

    @Test
    void aCircleOfTwelvePointsDrawsTwelveWaypointsAndItsShareCodePastesBack() throws Exception {
        StartedGame game = StartedGame.start("");
        // The map in 2D; a right click on it, then Shapes in its menu; the circle in the shape grid.
        game.play("key M", "ticks 1", "click 378 50", "ticks 2", "click 200 120 3", "ticks 1", "click 215 201", "ticks 1",
                "click 40 134", "scroll 60 150 -4");
        Thread.sleep(200);
        // The waypoint count slider runs from 3 to 500 over 60 pixels from x 27: 28.1 is 12.
        game.play("ticks 1", "drag 28.1 192 28.1 192", "ticks 1", "scroll 60 150 -10");
        Thread.sleep(200);
        // Draw, copy the code, move the shape on the map, paste the code.
        String out = game.play("ticks 1", "click 80 172", "ticks 1", "click 42 206", "ticks 1", "click 230 150", "ticks 1",
                "click 82 206", "ticks 1", "look");

        assertTrue(out.contains("chat Drew Circle with 12 waypoints."), out);
        Matcher code = Pattern.compile("chat Share code copied: XWS1;circle;(-?\\d+);(-?\\d+);40;40;0;COUNT;12;").matcher(out);
        assertTrue(code.find(), out);
        assertTrue(out.contains("chat Pasted shape at " + code.group(1) + ", " + code.group(2) + "."), out);
        assertTrue(out.contains(" ≡ 1\n"), out);

        JsonArray journal = JsonParser.parseString(Files.readString(game.gameDir.resolve("config/voxymapaddon-shapes.json"))).getAsJsonArray();
        JsonObject shape = journal.get(0).getAsJsonObject();
        assertEquals("circle", shape.get("shapeType").getAsString());
        assertEquals(12, shape.getAsJsonArray("waypointIds").size());
    }
}
