/*
 * Checks the wait before a loaded chunk is written into Voxy: after 40 ticks the section under the
 * player is still absent, one tick later it is there and holds the real block.
 */
package dev.meldario.voxymapaddon.client.bobby;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.meldario.voxymapaddon.client.StartedGame;
import dev.meldario.voxymapaddon.client.map.VoxyWorldData;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

class LiveIngestTest {

    @Test
    void aLoadedChunkReachesVoxyAfterItsWait() throws Exception {
        StartedGame game = StartedGame.start("voxy,bobby");
        Minecraft mc = Minecraft.getInstance();
        // Chunks arrive on the second tick and wait 40 ticks.
        game.play("ticks 40");
        BlockPos ground = new BlockPos(mc.player.getBlockX(), mc.player.getBlockY() - 1, mc.player.getBlockZ());
        int sy = ground.getY() >> 4;
        assertNull(VoxyWorldData.chunkSectionPadded(mc.level, 0, sy, 0), "not before its 40 ticks");

        game.play("ticks 1");
        BlockState[] padded = VoxyWorldData.chunkSectionPadded(mc.level, 0, sy, 0);
        // Padded sections are 18 blocks a side with a one-block border, so every local coordinate
        // shifts by 1. Ground Y 74 in section 4 gives 74 - 64 + 1 = 11. getX and getZ serve as
        // local coordinates because the section read is in chunk 0, 0.
        int local = ground.getY() - (sy << 4) + 1;
        assertEquals(mc.level.getBlockState(ground), padded[(local * 18 + 1 + ground.getZ()) * 18 + 1 + ground.getX()]);
    }
}
