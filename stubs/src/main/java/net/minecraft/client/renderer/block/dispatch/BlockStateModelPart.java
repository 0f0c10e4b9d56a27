// Stand-in for net.minecraft.client.renderer.block.dispatch.BlockStateModelPart: a model part's quads, by the face they are culled against.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;
import java.util.Map;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

public class BlockStateModelPart {
    private final Map<Direction, List<BakedQuad>> culled;
    private final List<BakedQuad> unculled;

    public BlockStateModelPart(Map<Direction, List<BakedQuad>> culled, List<BakedQuad> unculled) {
        this.culled = Map.copyOf(culled);
        this.unculled = List.copyOf(unculled);
    }

    /** The quads culled against side; a null side gives the quads that are never culled. */
    public List<BakedQuad> getQuads(Direction side) {
        return side == null ? unculled : culled.getOrDefault(side, List.of());
    }
}
