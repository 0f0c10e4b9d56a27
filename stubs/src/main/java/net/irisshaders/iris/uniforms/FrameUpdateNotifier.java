// Stand-in for net.irisshaders.iris.uniforms.FrameUpdateNotifier: the per-frame update notifier (named only by a mixin).
package net.irisshaders.iris.uniforms;

public class FrameUpdateNotifier {
}
