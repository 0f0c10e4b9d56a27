/*
 * Forwards client-level changes to both the radar and the 2D map: single block updates carry block
 * coordinates, while section dirtying and chunk loads carry chunk coordinates. Each hook runs at
 * HEAD and never cancels, so the level's own handling still runs.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.Map2dEngine;
import dev.meldario.voxymapaddon.client.map.MinimapRenderer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Updates the radar and 2D map for block changes, section dirtying (which also
 * covers lighting changes) and chunk loads.
 */
@Mixin(value = ClientLevel.class, remap = false)
public abstract class ClientLevelMinimapMixin {

    @Inject(
            method = "sendBlockUpdated",
            at = @At("HEAD"),
            require = 0)
    private void voxymapaddon$minimapBlockChanged(
            BlockPos pos, BlockState oldState, BlockState newState, int flags, CallbackInfo ci) {
        // Whole block coordinates go out here, so x = 35 stays 35, whereas the chunk-scale hooks
        // below would pass 2 (35 >> 4) for the same column.
        MinimapRenderer.blockChanged(pos.getX(), pos.getZ());
        Map2dEngine.blockChanged(pos.getX(), pos.getZ());
    }

    @Inject(
            method = "setSectionDirtyWithNeighbors",
            at = @At("HEAD"),
            require = 0)
    private void voxymapaddon$minimapLightChanged(
            int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        // Section X and Z match chunk X and Z; sectionY is dropped, so a change in any vertical
        // section marks the whole column.
        MinimapRenderer.markDirty(sectionX, sectionZ);
        Map2dEngine.chunkDirty(sectionX, sectionZ);
    }

    @Inject(
            method = "onChunkLoaded",
            at = @At("HEAD"),
            require = 0)
    private void voxymapaddon$minimapChunkLoaded(ChunkPos pos, CallbackInfo ci) {
        MinimapRenderer.markDirty(pos.x(), pos.z());
        Map2dEngine.chunkDirty(pos.x(), pos.z());
    }
}
