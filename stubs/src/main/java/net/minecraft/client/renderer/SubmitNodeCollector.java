// Stand-in for net.minecraft.client.renderer.SubmitNodeCollector: takes geometry to draw in the level; nothing is drawn here, beacon beams are recorded.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderType;

public class SubmitNodeCollector {
    /** A beacon beam: its foot relative to the camera, its height in blocks and ARGB colour. */
    public record Beam(float x, float y, float z, int height, int color) {
    }

    /** The beams submitted, in order. */
    public final List<Beam> beams = new ArrayList<>();

    /** The level is not rendered, so submitted geometry is dropped. */
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
