/*
 * Smoke test of the in-process game: a chat command's reply and the M key opening MapScreen, both
 * read from the look output.
 */
package dev.meldario.voxymapaddon.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startedProgramAnswersACommandAndOpensTheMap() throws Exception {
        StartedGame game = StartedGame.start("");
        assertTrue(game.play("/voxymap seed 12345", "look").contains("chat Seed saved: 12345"));
        assertTrue(game.play("key M", "ticks 1", "look").contains("screen dev.meldario.voxymapaddon.client.gui.MapScreen"));
    }
}
