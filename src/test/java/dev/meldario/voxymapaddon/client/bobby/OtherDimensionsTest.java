/*
 * Checks that another dimension's Bobby cache is imported into a Voxy world of its own, and that
 * showing it on the map swaps Voxy's renderer to that world. The player fills the overworld cache,
 * goes to the Nether, waits for the overworld ledger, then picks the Overworld in the map's
 * dimension menu and goes to 3D. Escape must restore the renderer's world and Voxy's distance.
 */
package dev.meldario.voxymapaddon.client.bobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.meldario.voxymapaddon.client.StartedGame;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.common.world.WorldSection;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class OtherDimensionsTest {

    @Test
    void anotherDimensionsCacheImportsInTheBackgroundAndItsMapSwapsVoxysWorld() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        Minecraft mc = Minecraft.getInstance();
        // The player's Voxy distance, below what the map camera needs.
        VoxyConfig.CONFIG.sectionRenderDistance = 2;
        // On the way to the Nether the overworld's chunks go to Bobby's cache: regions -1..1 across.
        game.play("ticks 2", "move 600 80 0", "ticks 2", "dimension nether", "ticks 2");
        WorldKey here = WorldKey.of(mc, mc.level);
        // The overworld's key keeps the Nether key's server, host and seed hash and changes only
        // the dimension.
        WorldKey overworld = new WorldKey(here.server(), here.host(), here.seedHash(), Level.OVERWORLD.identifier());
        long regions;
        // The files in the first cache folder are what the ledger must list, one line each.
        try (Stream<Path> files = Files.list(BobbySource.locate(game.gameDir, overworld).dirs().get(0))) {
            regions = files.count();
        }

        // The ledger is named by the overworld's id, not the current level's, since the import is
        // for a dimension the player has left.
        Path ledger = game.gameDir.resolve("voxymapaddon/bobby-import-" + new WorldId(Level.OVERWORLD, here.seedHash()).getWorldId() + ".txt");
        for (long end = System.nanoTime() + 60_000_000_000L; !Files.exists(ledger) && System.nanoTime() < end; ) {
            game.play("ticks 1");
            Thread.sleep(50);
        }
        assertEquals(regions, Files.readAllLines(ledger).size());
        // Shifted by 5, not 4, so each step of this coordinate is 32 blocks: a height of 70 gives
        // 69 >> 5 = 2.
        int groundY = ((int) mc.standingHeight(Level.OVERWORLD, 0.5, 0.5) - 1) >> 5;
        WorldSection spawn = ForeignImports.identifier(overworld).getOrCreateEngine().acquireIfExists(0, 0, groundY, 0);
        assertNotNull(spawn, "the overworld's spawn is in its own Voxy world");
        // The section was acquired by acquireIfExists and is released here once the check is done.
        spawn.release();

        game.play("key M", "ticks 2", "click 118 19");
        // The dimension menu opens over a few frames of real time.
        for (int frame = 0; frame < 15; frame++) {
            Thread.sleep(20);
            game.play("ticks 1");
        }
        assertTrue(game.play("look").contains("text 34 44 Overworld\n"));
        // Picks the Overworld row, then the 3D button of the mode bar at 311 47, which shows the
        // chosen world.
        game.play("click 40 48", "ticks 1", "click 311 47", "ticks 2");
        assertEquals(overworld, ForeignVoxyView.shown());
        // Voxy's renderer now holds the imported overworld's identifier instead of the Nether's.
        assertEquals(ForeignImports.identifier(overworld), voxyWorld());
        // The map's distance boost counts the shown world's extent alone (the Nether has no cache yet).
        assertEquals(3, VoxyConfig.CONFIG.sectionRenderDistance);

        // Escape leaves the map and must undo all three: no shown world, Voxy back on the current
        // level, and the player's distance of 2 again.
        game.play("key ESCAPE", "ticks 2");
        assertNull(ForeignVoxyView.shown());
        assertEquals(WorldIdentifier.of(mc.level), voxyWorld());
        assertEquals(2, VoxyConfig.CONFIG.sectionRenderDistance);
    }

    /** The world Voxy's renderer shows (the field the swap sets). */
    private static Object voxyWorld() throws ReflectiveOperationException {
        // Read by reflection from the Basic holder class; get throws if the current holder is not
        // of that class.
        Field world = IVoxyRenderSystemHolder.Basic.class.getDeclaredField("world");
        world.setAccessible(true);
        return world.get(IVoxyRenderSystemHolder.getNullableHolder());
    }
}
