// Stand-in for me.cortex.voxy.client.core.AbstractRenderPipeline: base of Voxy's render pipelines.
package me.cortex.voxy.client.core;

public abstract class AbstractRenderPipeline {
}
