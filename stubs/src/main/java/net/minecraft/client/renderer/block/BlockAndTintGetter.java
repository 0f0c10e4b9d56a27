// Stand-in for net.minecraft.client.renderer.block.BlockAndTintGetter: a block view that also gives light and biome tints.
package net.minecraft.client.renderer.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.lighting.LevelLightEngine;

public interface BlockAndTintGetter extends BlockGetter {
    LevelLightEngine getLightEngine();

    CardinalLighting cardinalLighting();

    int getBlockTint(BlockPos pos, ColorResolver resolver);
}
