/*
 * Checks the import of Bobby's cached overworld regions into Voxy end to end. Walking away fills
 * the cache, the test ticks until the import ledger appears, then compares the ledger with the
 * region files, checks that staging is cleaned and the spawn is in Voxy. A restart in a child JVM
 * then must not import again.
 */
package dev.meldario.voxymapaddon.client.bobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.SecondGame;
import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.VoxyWorldData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class BobbyToVoxyTest {

    @Test
    void cachedRegionsAreImportedRecordedAndNotImportedAgainAfterARestart() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        Minecraft mc = Minecraft.getInstance();
        // Section index of the block under the spawn: a standing height of 70 gives (70 - 1) >> 4
        // = 4.
        int groundSection = ((int) mc.standingHeight(Level.OVERWORLD, 0.5, 0.5) - 1) >> 4;
        // Walking away unloads the chunks around the spawn into Bobby's cache.
        game.play("ticks 2", "move 1200 80 0", "ticks 2");
        Path cache = game.gameDir.resolve(".bobby/world/" + WorldKey.seedHash(mc.level) + "/minecraft/overworld");
        Set<String> regions;
        try (Stream<Path> files = Files.list(cache)) {
            // Each region becomes path, tab, last-modified time, the form the ledger lines must
            // match, so a rewritten file would not compare equal.
            regions = files.map(f -> f + "\t" + f.toFile().lastModified()).collect(Collectors.toSet());
        }
        assertFalse(regions.isEmpty());

        // The next scan (every 5 s) stages them in a batch, imports it and records it.
        Path ledger = game.gameDir.resolve("voxymapaddon/bobby-import-" + WorldId.of(mc.level).getWorldId() + ".txt");
        // Polls for up to 60 s of real time, one tick and 50 ms per round, because the import runs
        // in the background; the ledger appearing marks it done.
        for (long end = System.nanoTime() + 60_000_000_000L; !Files.exists(ledger) && System.nanoTime() < end; ) {
            game.play("ticks 1");
            Thread.sleep(50);
        }
        List<String> recorded = Files.readAllLines(ledger);
        assertEquals(regions, Set.copyOf(recorded));
        assertFalse(Files.exists(game.gameDir.resolve("voxymapaddon/import-staging")), "staging is cleaned");
        assertNotNull(VoxyWorldData.chunkSectionPadded(mc.level, 0, groundSection, 0), "the spawn is in Voxy");

        // The restart shares the game folder and so reads the same ledger. Its error output goes
        // to second.log, which the last two checks search.
        try (SecondGame restart = new SecondGame(game.gameDir, "voxy,bobby")) {
            restart.play("ticks 5");
        }
        assertEquals(recorded, Files.readAllLines(ledger));
        assertTrue(Files.readString(game.gameDir.resolve("second.log")).contains("VoxyMap Addon started"));
        assertFalse(Files.readString(game.gameDir.resolve("second.log")).contains("Importing Bobby regions"));
    }
}
