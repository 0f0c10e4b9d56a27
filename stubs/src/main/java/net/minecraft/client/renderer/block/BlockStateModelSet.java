// Stand-in for net.minecraft.client.renderer.block.BlockStateModelSet: the block models, by block state.
package net.minecraft.client.renderer.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    /** What a state without a registered model gets: no textured parts and no particle sprite. */
    private static final BlockStateModel UNTEXTURED = new BlockStateModel(List.of(), null);

    public final Map<BlockState, BlockStateModel> models = new ConcurrentHashMap<>();

    public BlockStateModel get(BlockState state) {
        return models.getOrDefault(state, UNTEXTURED);
    }
}
