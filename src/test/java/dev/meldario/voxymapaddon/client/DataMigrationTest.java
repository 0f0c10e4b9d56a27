/*
 * Checks the one-time carry-over from the old voxymap settings file and data folder to the
 * voxymapaddon names, by starting a child game twice in the same temporary game folder.
 */
package dev.meldario.voxymapaddon.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataMigrationTest {

    @Test
    void oldSettingsAndMapFolderAreCarriedOverAtTheFirstStartOnly(@TempDir Path game) throws Exception {
        Path config = Files.createDirectories(game.resolve("config"));
        Files.writeString(config.resolve("voxymap.properties"), "minimapSize=large\n");
        Files.writeString(Files.createDirectories(game.resolve("voxymap/map2d")).resolve("tile.bin"), "old map");

        // An empty mods list and one tick are enough for startup to migrate. run returns only
        // after the child has been told to quit.
        SecondGame.run(game, "", "ticks 1");
        assertTrue(Files.readString(config.resolve("voxymapaddon.properties")).contains("minimapSize=large"));
        assertTrue(Files.exists(game.resolve("voxymapaddon/map2d/tile.bin")));
        // The old folder is moved rather than copied: it is gone after the first start.
        assertFalse(Files.exists(game.resolve("voxymap")));

        // The old file is still there, but a later start keeps the carried-over settings.
        Files.writeString(config.resolve("voxymap.properties"), "minimapSize=small\n");
        // The new settings file now exists, so the rewritten old value small must not replace
        // large.
        SecondGame.run(game, "", "ticks 1");
        assertTrue(Files.readString(config.resolve("voxymapaddon.properties")).contains("minimapSize=large"));
    }
}
