// Stand-in for net.minecraft.client.renderer.rendertype.RenderType: a named way of drawing, with the texture it draws.
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public record RenderType(String name, Identifier texture) {
}
