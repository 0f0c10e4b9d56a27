// Stand-in for net.minecraft.client.renderer.block.FluidModel: a fluid's render layer and tint source.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;

public record FluidModel(ChunkSectionLayer layer, BlockTintSource tintSource) {
}
