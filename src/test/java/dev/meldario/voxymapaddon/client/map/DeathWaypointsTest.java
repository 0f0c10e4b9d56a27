/*
 * Kills the player six times at rising x and reads the saved waypoint file. Exactly five Death
 * waypoints must remain, and the first death's is the one dropped.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class DeathWaypointsTest {

    @Test
    void eachDeathMarksItsSpotAndOnlyTheLastFiveAreKept() throws Exception {
        StartedGame game = StartedGame.start("");
        game.play("ticks 2");
        // Six deaths at x 10.5 .. 60.5, each followed by the respawn.
        for (int i = 1; i <= 6; i++) game.play("move " + i * 10 + ".5 90 0.5", "ticks 1", "die", "ticks 25");
        // Flushing pending writes first makes the file match the waypoints held in game.
        AtomicPropertiesWriter.flush();
        String saved = Files.readString(game.gameDir.resolve("config/voxymapaddon-waypoints.properties"));
        // Each kept death stores one name key ending in Death, so counting them counts the kept
        // deaths.
        assertEquals(5, saved.lines().filter(line -> line.endsWith(".name=Death")).count(), saved);
        // x 10.5 is the first death, so its absence shows the oldest is removed once a sixth
        // arrives.
        assertFalse(saved.contains(".x=10.5\n"), saved);
        assertTrue(saved.contains(".x=20.5\n") && saved.contains(".x=60.5\n") && saved.contains(".y=90.0\n"), saved);
    }
}
