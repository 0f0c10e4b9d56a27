/*
 * Checks that 2D map regions one game instance writes to disk are read back by the next instead of
 * being computed again. A second game in the same folder opens the map and is ticked until four
 * region files exist in the world's cache directory. Then this game opens its map and ticks until
 * tiles are drawn. The engine's count of computed regions must then be zero.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.SecondGame;
import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.bobby.WorldKey;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class Map2dCacheTest {

    @Test
    void tilesOneStartWroteAreReadBackByTheNextInsteadOfComputed() throws Exception {
        // Joined but not ticked: the first start runs in the same folder before this one looks.
        StartedGame game = StartedGame.start("");
        Minecraft mc = Minecraft.getInstance();
        // The path comes from this game's world key under the shared game folder, which is where
        // the second instance writes its regions.
        Path cache = WorldKey.of(mc, mc.level).cacheDir(game.gameDir.resolve("voxymapaddon/map2d"));
        try (SecondGame first = new SecondGame(game.gameDir, "")) {
            first.play("ticks 3", "key M");
            // Polls for at most 60 seconds of wall time, ten ticks per step, stopping as soon as
            // four regions exist.
            for (long end = System.nanoTime() + 60_000_000_000L; regions(cache).size() < 4 && System.nanoTime() < end; ) {
                first.play("ticks 10");
            }
        }
        assertEquals(4, regions(cache).size(), "the four regions around the spawn");

        game.play("ticks 3", "key M");
        Map2dEngine engine = Map2dEngine.get();
        // Ticks until the first tile is drawn, with the same 60 second limit.
        for (long end = System.nanoTime() + 60_000_000_000L; engine.tiles().drawnTiles() == 0 && System.nanoTime() < end; ) {
            game.play("ticks 1");
        }
        assertTrue(engine.tiles().drawnTiles() > 0);
        assertEquals(0, engine.computedRegions(), "no region computed again");
    }

    /** The cached regions (r.X.Z.vm2). */
    private static List<Path> regions(Path cache) throws IOException {
        // A cache folder that was never created counts as no regions.
        if (!Files.isDirectory(cache)) return List.of();
        try (Stream<Path> files = Files.list(cache)) {
            // Only names like r.-1.0.vm2 are kept: two integers that may be negative.
            return files.filter(f -> f.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.vm2")).toList();
        }
    }
}
