package dev.meldario.voxymapaddon.client.gui;

import static dev.meldario.voxymapaddon.client.gui.MapScreenTest.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.bobby.WorldKey;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

class DimensionBarTest {

    @Test
    void theBarListsTheSavedAndCachedWorldsAndScalesTheViewIntoTheNether() throws Exception {
        StartedGame game = StartedGame.start("");
        System.setProperty("voxymap.tickMillis", "10");
        // Bobby's cache of this server holds this world's Nether and another world's Overworld; the
        // save holds a modded dimension.
        long seed = WorldKey.of(Minecraft.getInstance(), Minecraft.getInstance().level).seedHash();
        Path server = game.gameDir.resolve(".bobby").resolve("world");
        for (Path dim : new Path[] {server.resolve(seed + "/minecraft/the_nether"), server.resolve(seed + 7 + "/minecraft/overworld"),
                game.gameDir.resolve("saves/world/dimensions/mymod/moon/region")}) {
            Files.createDirectories(dim);
            Files.createFile(dim.resolve("r.0.0.mca"));
        }
        game.play("move 800 80 -400", "ticks 5", "key M", "ticks 1");
        // The menu glides open over 190 ms of frame time: 20 ticks of at least 10 ms, however cheap the frames.
        String out = until(game, "World 2", "click 60 19", "ticks 20", "look");
        assertTrue(out.contains("text 34 62 Nether") && out.contains("text 164 80 No map yet")
                && out.contains("text 34 98 Moon") && out.contains("text 34 116 Overworld · World 2"), out);
        // The Nether row: the centre 800, -400 becomes 100, -50 (the pointer is one block west of it).
        out = game.play("click 40 62", "scroll 213 120 0", "ticks 1", "look");
        assertTrue(out.contains("text 32 19 Nether") && out.contains(" 99, -50"), out);
        // The End has no map: it is refused and the bar says so.
        out = game.play("click 60 19", "ticks 20", "click 40 80", "ticks 1", "look");
        assertTrue(out.contains("text 32 19 Nether") && out.contains("text 12 38 No map yet"), out);
    }
}
