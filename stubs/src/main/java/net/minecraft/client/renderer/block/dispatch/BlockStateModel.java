// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModel: a block state's model parts and particle sprite.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public class BlockStateModel {
    private final List<BlockStateModelPart> parts;
    private final Material particle;

    /** particleSprite may be null: the model then has no particle texture. */
    public BlockStateModel(List<BlockStateModelPart> parts, TextureAtlasSprite particleSprite) {
        this.parts = List.copyOf(parts);
        this.particle = new Material(particleSprite);
    }

    /** Adds this model's parts; the stand-in models have a single variant, so the random source is not used. */
    public void collectParts(RandomSource random, List<BlockStateModelPart> out) {
        out.addAll(parts);
    }

    public Material particleMaterial() {
        return particle;
    }

    /** A material: the sprite it draws with. */
    public record Material(TextureAtlasSprite sprite) {
    }
}
