/*
 * Compares VoxyWorldData.chunkSectionPadded with the level's own block states. The array covers a
 * 16-block section plus a one-block border on every side, 18 blocks per axis, ordered x fastest,
 * then z, then y, with null standing for air. The sky section tested yields null instead of an
 * array.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.meldario.voxymapaddon.client.StartedGame;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class VoxyWorldDataTest {

    @Test
    void paddedSectionHoldsTheWorldsBlocksAndItsBorder() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        Minecraft mc = Minecraft.getInstance();
        // The player's chunk and the ring around it are ingested after their 40-tick wait.
        game.play("ticks 45");
        // sy takes the section one block below the player's feet, so the section compared holds
        // ground.
        int sx = mc.player.getBlockX() >> 4, sy = (mc.player.getBlockY() - 1) >> 4, sz = mc.player.getBlockZ() >> 4;

        BlockState[] padded = VoxyWorldData.chunkSectionPadded(mc.level, sx, sy, sz);
        // i walks the flat array in the same x, then z, then y order; for example index 1 is one
        // block east of the corner at (16sx-1, 16sy-1, 16sz-1), and index 18 is one block south of
        // it.
        int i = 0;
        for (int y = (sy << 4) - 1; y < (sy << 4) + 17; y++) {
            for (int z = (sz << 4) - 1; z < (sz << 4) + 17; z++) {
                for (int x = (sx << 4) - 1; x < (sx << 4) + 17; x++, i++) {
                    BlockState read = padded[i] == null ? Blocks.AIR.defaultBlockState() : padded[i];
                    assertEquals(mc.level.getBlockState(new BlockPos(x, y, z)), read, x + " " + y + " " + z);
                }
            }
        }
        // Section y 18 starts at block 288 and comes back null as a whole, not as an array of
        // nulls.
        assertNull(VoxyWorldData.chunkSectionPadded(mc.level, sx, 18, sz), "a section of sky");
    }
}
