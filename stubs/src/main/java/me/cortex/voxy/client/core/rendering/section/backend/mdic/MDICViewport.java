// Stand-in for me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICViewport: the
// viewport of the multi-draw-indirect section renderer.
package me.cortex.voxy.client.core.rendering.section.backend.mdic;

import me.cortex.voxy.client.core.rendering.Viewport;

public class MDICViewport extends Viewport<MDICViewport> {
}
