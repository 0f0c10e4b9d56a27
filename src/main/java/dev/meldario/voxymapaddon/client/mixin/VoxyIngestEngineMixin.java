package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.bobby.ForeignVoxyView;

import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.service.VoxelIngestService;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * While another world is shown in 3D, chunks Voxy ingests go to the player's own engine instead of
 * the shown one.
 */
@Mixin(value = VoxelIngestService.class, remap = false)
public abstract class VoxyIngestEngineMixin {
    @ModifyVariable(method = "ingestChunk", at = @At("HEAD"), argsOnly = true, remap = false, require = 0)
    private static WorldEngine voxymapaddon$ownEngine(WorldEngine engine) {
        return ForeignVoxyView.ownEngineInsteadOf(engine);
    }
}
