// Stand-in for me.cortex.voxy.client.core.rendering.RenderDistanceTracker: tracks the LOD load
// centre (named only by a mixin).
package me.cortex.voxy.client.core.rendering;

public class RenderDistanceTracker {
}
