// Stand-in for me.cortex.voxy.client.core.NormalRenderPipeline: Voxy's render pipeline without a
// shader pack (a mixin target; draws nothing here).
package me.cortex.voxy.client.core;

public class NormalRenderPipeline extends AbstractRenderPipeline {
}
