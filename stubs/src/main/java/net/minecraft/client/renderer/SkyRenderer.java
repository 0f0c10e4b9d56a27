// Stand-in for net.minecraft.client.renderer.SkyRenderer: the sky renderer (only named as a mixin target here).
package net.minecraft.client.renderer;

public class SkyRenderer {
}
