// Stand-in for net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext: what a level render stage hands its listeners.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;

public class LevelRenderContext {
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    public LevelRenderContext(PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public PoseStack poseStack() {
        return this.poseStack;
    }

    public SubmitNodeCollector submitNodeCollector() {
        return this.submitNodeCollector;
    }
}
