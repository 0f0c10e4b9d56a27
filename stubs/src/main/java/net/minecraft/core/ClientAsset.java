// Stand-in for net.minecraft.core.ClientAsset: client-side assets named by id, here only textures.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public final class ClientAsset {
    private ClientAsset() {
    }

    /** A texture asset and the path of its texture. */
    public record Texture(Identifier id, Identifier texturePath) {
    }
}
