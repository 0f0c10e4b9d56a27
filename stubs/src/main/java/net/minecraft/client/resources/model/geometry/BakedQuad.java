// Stand-in for net.minecraft.client.resources.model.geometry.BakedQuad: a baked model face, its four corners, facing and material.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

import org.joml.Vector3fc;

public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
        Direction direction, MaterialInfo materialInfo) {

    /** Corner 0..3 in block space (0..1). */
    public Vector3fc position(int index) {
        return switch (index) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(index);
        };
    }

    /** The face's texture, layer and tint index (-1 for untinted). */
    public record MaterialInfo(TextureAtlasSprite sprite, ChunkSectionLayer layer, int tintIndex) {
        public boolean isTinted() {
            return tintIndex != -1;
        }
    }
}
