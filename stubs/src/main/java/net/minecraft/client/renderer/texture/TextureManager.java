// Stand-in for net.minecraft.client.renderer.texture.TextureManager: the registered textures, by id.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new ConcurrentHashMap<>();

    /** Registers the texture under id; a texture it replaces is closed. */
    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    /** Removes and closes the texture registered under id, if any. */
    public void release(Identifier id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** The texture registered under id, or null (nothing is loaded from resource packs here). */
    public AbstractTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
