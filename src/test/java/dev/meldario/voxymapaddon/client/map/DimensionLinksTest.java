/*
 * Adds a waypoint in the Overworld and one in the Nether, then opens the waypoint list in each
 * dimension. Each list must show the other dimension's waypoint with coordinates converted by
 * eight. The settings file must also record a netherLink entry.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import dev.meldario.voxymapaddon.client.StartedGame;

import org.junit.jupiter.api.Test;

class DimensionLinksTest {

    @Test
    void crossingLinksOverworldAndNetherAndEachListShowsTheOtherSideScaledByEight() throws Exception {
        StartedGame game = StartedGame.start("");
        String nether = game.play("ticks 2", "/voxymap waypoint add overworld 800 70 -400 3 Village",
                "dimension nether", "ticks 2", "/voxymap waypoint add nether 10 60 20 4 Fortress", "key U", "ticks 1", "look");
        // The Overworld's 800, -400 divided by eight gives 100, -50 in the Nether list, with y 70
        // unchanged.
        assertTrue(nether.contains(" from the Overworld\ntext 48 106 100, 70, -50  ·  "), nether);

        String overworld = game.play("key ESCAPE", "dimension overworld", "ticks 2", "key U", "ticks 1", "look");
        // The Nether's block 10, 20 is stored at its centre (10.5, 20.5): 84, 164 here.
        assertTrue(overworld.contains(" Fortress\ntext 102 65 from the Nether\ntext 48 76 84, 60, 164  ·  "), overworld);

        AtomicPropertiesWriter.flush();
        String settings = Files.readString(game.gameDir.resolve("config/voxymapaddon.properties"));
        // Both the link key suffix and its value must be 32 hex digits.
        assertTrue(settings.matches("(?s).*\nnetherLink\\.\\p{XDigit}{32}=\\p{XDigit}{32}\n.*"), settings);
    }
}
