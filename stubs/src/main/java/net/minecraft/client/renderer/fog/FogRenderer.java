// Stand-in for net.minecraft.client.renderer.fog.FogRenderer: the fog setup (only named as a mixin target here) and its uniform size.
package net.minecraft.client.renderer.fog;

public class FogRenderer {
    /** Bytes in one fog uniform block: a colour vec4 and six float distances, std140-padded to 16. */
    public static final int FOG_UBO_SIZE = (4 * 4 + 6 * 4 + 15) / 16 * 16;

    public enum FogMode {
    }
}
