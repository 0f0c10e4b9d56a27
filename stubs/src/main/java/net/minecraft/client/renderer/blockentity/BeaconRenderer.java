// Stand-in for net.minecraft.client.renderer.blockentity.BeaconRenderer: the beacon beam texture and beam submission (the collector records it; nothing is drawn).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

import org.joml.Vector3f;

public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    /** The beam at the pose's origin, raised by yOffset, goes to the collector. */
    public static void submitBeaconBeam(PoseStack poseStack, SubmitNodeCollector collector, Identifier texture,
            float scale, float animationTime, int yOffset, int height, int color, float beamRadius, float glowRadius) {
        Vector3f foot = poseStack.last().pose().transformPosition(0.0F, yOffset, 0.0F, new Vector3f());
        collector.beams.add(new SubmitNodeCollector.Beam(foot.x, foot.y, foot.z, height, color));
    }
}
