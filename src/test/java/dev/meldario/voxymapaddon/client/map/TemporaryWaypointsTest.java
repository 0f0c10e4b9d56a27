package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class TemporaryWaypointsTest {

    @Test
    void theKeyMarksTheBlockLookedAtAndArrivalWithinSixBlocksRemovesIt() throws Exception {
        StartedGame game = StartedGame.start("");
        // The temporary-waypoint key is J; looking straight up there is nothing to mark.
        assertTrue(game.play("ticks 2", "turn 0 -90", "key J", "ticks 1", "look").contains(" Nothing in sight to mark\n"));

        // Looking ahead (south) at the ground, then walking to 4 blocks short of the mark.
        String placed = game.play("turn 0 0", "key J", "ticks 2", "look");
        Matcher at = Pattern.compile("Temporary waypoint at (-?\\d+), (-?\\d+), (-?\\d+)\n").matcher(placed);
        assertTrue(at.find(), placed);
        int z = Integer.parseInt(at.group(3));
        assertTrue(z > 12, placed);
        String arrived = game.play("move " + at.group(1) + ".5 " + at.group(2) + " " + (z - 4) + ".5", "ticks 1", "look");
        assertTrue(arrived.contains(" Reached Temporary\n"), arrived);
        assertTrue(game.play("key U", "ticks 1", "look").contains("No waypoints yet"));
    }
}
