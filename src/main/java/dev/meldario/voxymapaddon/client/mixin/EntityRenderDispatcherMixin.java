package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.MapLayers;
import dev.meldario.voxymapaddon.client.map.MapViewState;
import dev.meldario.voxymapaddon.client.map.MobMarkerCache;
import dev.meldario.voxymapaddon.client.map.RadarCategory;
import dev.meldario.voxymapaddon.client.map.VoxyMapCameraController;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Decides which entities are drawn while the map camera is active, following
 * the map's 3D entity and radar settings.
 */
@Mixin(value = EntityRenderDispatcher.class, remap = false)
public abstract class EntityRenderDispatcherMixin {

    @Inject(method = "shouldRender", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$alwaysRenderPlayersOnMap(Entity entity, Frustum frustum,
                                                       double camX, double camY, double camZ,
                                                       float partialTick,
                                                       CallbackInfoReturnable<Boolean> cir) {
        // Returning without a value leaves the decision to vanilla.
        if (!VoxyMapCameraController.isActive()) return; // normal gameplay decides visibility
        // While a foreign dimension is shown in 3D, every entity is hidden.
        if (MapViewState.foreign3D) {
            cir.setReturnValue(false);
            return;
        }
        // The layer cutaway: drop whatever stands above the cut, players included.
        if (MapLayers.active() && entity.getY() > MapLayers.cutY()) {
            cir.setReturnValue(false);
            return;
        }
        VoxyMapSettings.Map3dEntities mode3d = VoxyMapSettings.map3dEntities();
        if (entity instanceof Player) {
            boolean self = entity == Minecraft.getInstance().player;
            // The player's own entity skips the radar filter but still obeys the players setting
            // and the hidden list.
            if (mode3d.players() && !VoxyMapSettings.playerHidden(entity.getUUID())
                    && (self || VoxyMapSettings.radarShows(RadarCategory.PLAYERS))) {
                // Invisible and spectating players are left to vanilla.
                if (!entity.isInvisible() && !entity.isSpectator()) {
                    // Returning true also bypasses vanilla's frustum and distance checks for these
                    // players.
                    cir.setReturnValue(true);
                }
            } else {
                cir.setReturnValue(false);
            }
            return;
        }
        // Entities with a radar category follow the mob setting and the radar
        // filter; everything else is left to vanilla.
        RadarCategory cat = MobMarkerCache.categoryOf(entity);
        // A null category falls through to vanilla.
        if (cat != null) {
            if (mode3d.mobs() && VoxyMapSettings.radarShows(cat)
                    && !entity.isInvisible()) {
                // The box is grown by 16 blocks so mobs just off-screen stay drawn. A null frustum
                // counts as visible.
                boolean inFrustum = frustum == null
                        || frustum.isVisible(entity.getBoundingBox().inflate(16.0));
                cir.setReturnValue(inFrustum);
            } else {
                cir.setReturnValue(false);
            }
        }
    }
}
