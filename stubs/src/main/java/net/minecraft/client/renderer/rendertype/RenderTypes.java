// Stand-in for net.minecraft.client.renderer.rendertype.RenderTypes: makes the render types the mod submits with.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {
    }

    public static RenderType textPolygonOffset(Identifier texture) {
        return new RenderType("text_polygon_offset", texture);
    }
}
