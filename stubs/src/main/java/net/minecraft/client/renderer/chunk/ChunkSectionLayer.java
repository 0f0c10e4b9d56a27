// Stand-in for net.minecraft.client.renderer.chunk.ChunkSectionLayer: the render layer of a quad or fluid, and whether it is translucent.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID(false),
    CUTOUT(false),
    TRANSLUCENT(true);

    private final boolean translucent;

    ChunkSectionLayer(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean translucent() {
        return translucent;
    }
}
