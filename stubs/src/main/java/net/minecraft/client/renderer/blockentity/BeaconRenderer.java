// Stand-in for net.minecraft.client.renderer.blockentity.BeaconRenderer: the beacon beam texture and beam submission (nothing is drawn here).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.resources.Identifier;

public class BeaconRenderer {
    public static final Identifier BEAM_LOCATION = Identifier.withDefaultNamespace("textures/entity/beacon_beam.png");

    /** The level is not rendered, so no beam is submitted. */
    public static void submitBeaconBeam(PoseStack poseStack, SubmitNodeCollector collector, Identifier texture,
            float scale, float animationTime, int yOffset, int height, int color, float beamRadius, float glowRadius) {
    }
}
