// Stand-in for net.minecraft.client.renderer.texture.SpriteContents: a sprite's size in pixels.
package net.minecraft.client.renderer.texture;

/**
 * Keeps only a width and height, while the real class also holds the sprite's image and animation.
 */
public class SpriteContents {
    private final int width;
    private final int height;

    public SpriteContents(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
