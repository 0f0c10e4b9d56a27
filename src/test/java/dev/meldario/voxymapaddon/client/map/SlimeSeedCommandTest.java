/*
 * Runs the seed command in a started game and reads the saved settings file after each step. A
 * word is stored as its String.hashCode under a slimeSeed. key with 32 hex digits. Clear removes
 * that key, and in the Nether the command refuses and writes nothing.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class SlimeSeedCommandTest {

    @Test
    void aWordIsHashedIntoTheSeedClearRemovesItAndTheNetherRefusesIt() throws Exception {
        StartedGame game = StartedGame.start("");
        Path settings = game.gameDir.resolve("config/voxymapaddon.properties");
        assertTrue(game.play("/voxymap seed cheesecake", "look").contains("chat Seed saved: " + "cheesecake".hashCode()));
        // Settings writes are debounced; flush makes the file on disk current before it is read.
        AtomicPropertiesWriter.flush();
        assertTrue(Files.readString(settings).matches("(?s).*slimeSeed\\.\\p{XDigit}{32}=" + "cheesecake".hashCode() + "\n.*"));

        assertTrue(game.play("/voxymap seed clear", "look").contains("chat Seed cleared."));
        AtomicPropertiesWriter.flush();
        assertFalse(Files.readString(settings).contains("slimeSeed."));

        String nether = game.play("dimension nether", "/voxymap seed 12345", "look");
        assertTrue(nether.contains("chat Set the seed while in the Overworld."));
        AtomicPropertiesWriter.flush();
        assertFalse(Files.readString(settings).contains("slimeSeed."));
    }
}
