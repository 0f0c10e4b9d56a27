/*
 * Hooks Voxy's MDIC section renderer so each terrain pass can be skipped, or fed VoxyMap's extra
 * uniforms before it draws. At the head of the opaque and translucent passes, the map gate decides
 * whether to cancel the pass. If the pass goes ahead, the uniforms are written to that pass's
 * shader by program id and the ore mask is bound, with the replaced texture id kept in a per-pass
 * field that the matching RETURN hook rebinds. The opaque head also begins or cancels a focus
 * frame, and while that frame is active each wrapped indirect draw in renderTerrain is replayed
 * once more in occluder mode. Uniform locations come from a static per-shader cache shared by both
 * passes.
 */
package dev.meldario.voxymapaddon.client.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.map.FocusCompositor;
import dev.meldario.voxymapaddon.client.map.GraphicsBackend;
import dev.meldario.voxymapaddon.client.map.MapLayers;
import dev.meldario.voxymapaddon.client.map.NetherRoofController;
import dev.meldario.voxymapaddon.client.map.NetherRoofState;
import dev.meldario.voxymapaddon.client.map.OreMaskTexture;
import dev.meldario.voxymapaddon.client.map.PlayerFocus;
import dev.meldario.voxymapaddon.client.map.VoxyRenderGate;
import dev.meldario.voxymapaddon.client.map.VoxyShaderPatcher;

import java.util.HashMap;
import java.util.Map;

import me.cortex.voxy.client.core.AbstractRenderPipeline;
import me.cortex.voxy.client.core.NormalRenderPipeline;
import me.cortex.voxy.client.core.gl.shader.Shader;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICSectionRenderer;
import me.cortex.voxy.client.core.rendering.section.backend.mdic.MDICViewport;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL41C;
import org.lwjgl.opengl.GL45C;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets VoxyMap's cutaway, layer, focus, lamp and ore-mask uniforms before Voxy draws terrain,
 * and restores the texture on the ore-mask unit after each pass.
 */
@Mixin(value = MDICSectionRenderer.class, remap = false)
public abstract class MDICSectionRendererMixin {
    /**
     * Voxy's opaque and translucent terrain programs and its render pipeline, read from the target
     * instance; the uniforms below are written into these programs by id, and the pipeline's type
     * gates focus compositing.
     */
    @Shadow @Final private Shader terrainShader;
    @Shadow @Final private Shader translucentTerrainShader;
    @Shadow @Final private AbstractRenderPipeline pipeline;
    // Texture that was bound on the ore-mask unit before each pass, restored
    // once the pass returns (-1 when nothing was replaced).
    private int voxymapaddon$opaquePreviousOreTexture = -1;
    /**
     * Kept apart from the opaque field so each pass's RETURN hook rebinds only what its own HEAD
     * hook replaced.
     */
    private int voxymapaddon$translucentPreviousOreTexture = -1;

    /**
     * Keyed by shader, so each shader's locations are looked up only once, and a program id that
     * the driver reuses for a recreated shader is looked up again. This is a plain HashMap with no
     * locking, and every caller also makes GL calls on the thread that owns the context.
     */
    private static final Map<Shader, VoxymapUniformLocations> voxymapaddon$uniformCache = new HashMap<>();
    /**
     * Holds one location per patched uniform; an entry is -1 when the linked program does not
     * expose that name, and every upload below checks for a negative location before writing.
     */
    private record VoxymapUniformLocations(
            int enabled,
            int globalCutoff,
            int apertureCenterX,
            int apertureCenterZ,
            int apertureInnerCutoff,
            int apertureRadius,
            int oreMaskEnabled,
            // Map layers
            int layerY,
            int layerOn,
            // Map focus mode + parameters
            int focusMode,
            int focusPlayer,
            int focusCamera,
            int focusRadius,
            int focusCenter,
            int focusForward,
            int focusDepth,
            int focusWell,
            int focusCut,
            int lampPos,
            int lampLevel) {}

    /**
     * All twenty names are queried together the first time a shader is seen; the result, including
     * any -1 entries, is cached, so a missing uniform is neither queried again nor warned about
     * twice for the same shader.
     */
    private static VoxymapUniformLocations voxymapaddon$locationsFor(Shader shader) {
        return voxymapaddon$uniformCache.computeIfAbsent(shader, s -> {
            int id = s.id();
            VoxymapUniformLocations locations = new VoxymapUniformLocations(
                    GL20C.glGetUniformLocation(id, "voxymapCutawayEnabled"),
                    GL20C.glGetUniformLocation(id, "voxymapGlobalCutawayY"),
                    GL20C.glGetUniformLocation(id, "voxymapApertureCenterX"),
                    GL20C.glGetUniformLocation(id, "voxymapApertureCenterZ"),
                    GL20C.glGetUniformLocation(id, "voxymapApertureInnerY"),
                    GL20C.glGetUniformLocation(id, "voxymapApertureRadius"),
                    GL20C.glGetUniformLocation(id, "voxymapOreMaskEnabled"),
                    GL20C.glGetUniformLocation(id, "voxymapLayerY"),
                    GL20C.glGetUniformLocation(id, "voxymapLayerOn"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusMode"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusPlayer"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusCamera"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusRadius"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusCenter"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusForward"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusDepth"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusWell"),
                    GL20C.glGetUniformLocation(id, "voxymapFocusCut"),
                    GL20C.glGetUniformLocation(id, "voxymapLampPos"),
                    GL20C.glGetUniformLocation(id, "voxymapLampLevel"));
            // Only the cutaway flag is checked here; other missing uniforms are skipped silently
            // at upload time.
            if (locations.enabled() < 0) {
                VoxyMapClient.LOGGER.warn("[VoxyMap] Roof-removal uniform 'voxymapCutawayEnabled'"
                        + " was not found in the compiled Voxy shader (program {}, expected location {})"
                        + " - the shader source patch applied, but the driver's linker did not expose the uniform"
                        + " where expected, so the Nether roof removal will not affect rendering on this shader.",
                        id, VoxyShaderPatcher.ENABLED_UNIFORM_LOCATION);
            }
            return locations;
        });
    }

    // Voxy terrain is only drawn while the map needs it.
    private static boolean voxymapaddon$mapShowsVoxy() {
        // Single gate shared by the opaque, translucent and temporal HEAD hooks.
        return VoxyRenderGate.mapNeedsVoxy();
    }

    /**
     * With require = 0 the hook is dropped instead of failing if Voxy's method does not match,
     * leaving the pass unpatched.
     */
    @Inject(method = "renderOpaque(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$setOpaqueRoofCut(MDICViewport viewport, CallbackInfo ci) {
        // Skip Voxy's pass entirely when the map does not need it.
        if (!voxymapaddon$mapShowsVoxy()) {
            // Cancelling here returns before Voxy draws and before any texture is swapped, so the
            // opaque field stays -1 and a restore has nothing to rebind.
            ci.cancel();
            return;
        }
        // Focus compositing only runs with a patched shader on OpenGL and
        // Voxy's normal render pipeline.
        if (VoxyShaderPatcher.isSupported() && GraphicsBackend.openGl()
                && pipeline instanceof NormalRenderPipeline) {
            // Must run before the uniform upload below, which reads FocusCompositor.inFrame() to
            // choose the focus mode and to decide whether focus parameters are sent; the draw
            // wrapper checks the same flag.
            FocusCompositor.begin(
                    viewport.projection, viewport.modelView,
                    viewport.cameraX, viewport.cameraY, viewport.cameraZ,
                    viewport.width, viewport.height,
                    viewport.properties.clearDepth(), viewport.properties.isZero2One());
        } else {
            // Taken when the shader is unpatched, the backend is not OpenGL, or the pipeline is
            // not a NormalRenderPipeline.
            FocusCompositor.cancel();
        }
        // Upload the cut, layer, focus and lamp uniforms, then bind the ore mask.
        voxymapaddon$setRoofCutUniforms(terrainShader);
        // The returned id, or -1 when no mask was bound, is held until the RETURN hook of
        // renderOpaque.
        voxymapaddon$opaquePreviousOreTexture = voxymapaddon$setOreMaskUniforms(
                terrainShader);
    }

    // After Voxy's own opaque draw, the same commands are drawn again in
    // focus mode 2 to produce the focus front layer.
    @WrapOperation(method = "renderTerrain",
            at = @At(value = "INVOKE", target =
                    "Lorg/lwjgl/opengl/ARBIndirectParameters;"
                            + "glMultiDrawElementsIndirectCountARB(IIJJII)V"),
            require = 0)
    private void voxymapaddon$drawFocusFront(int mode, int type, long indirect,
                                             long drawcount, int maxdrawcount, int stride,
                                             Operation<Void> original) {
        // Voxy's original draw.
        original.call(mode, type, indirect, drawcount, maxdrawcount, stride);
        // Redraw the front focus layer, then switch back to focus mode 1.
        if (FocusCompositor.inFrame()) {
            // Only terrainShader's location is used, so the mode switches below always target the
            // opaque program, whichever pass issued the draw.
            VoxymapUniformLocations locations =
                    voxymapaddon$locationsFor(terrainShader);
            // Without a focus-mode location the front layer is not drawn at all, because the
            // replay could not be given a different mode from the first draw.
            if (locations.focusMode() >= 0) {
                // glProgramUniform writes into the program by id, so the program need not be bound
                // and the currently bound program is left as it is.
                GL41C.glProgramUniform1i(terrainShader.id(),
                        locations.focusMode(), FocusCompositor.MODE_OCCLUDERS);
                // The lambda replays Voxy's draw with the exact arguments of the call just made,
                // so the same commands and draw count are drawn again under whatever setup
                // drawFront provides.
                FocusCompositor.drawFront(() -> original.call(
                        mode, type, indirect, drawcount, maxdrawcount, stride));
                // Puts back the hole mode that setRoofCutUniforms set for this frame, so any later
                // draws in the pass match the first one.
                GL41C.glProgramUniform1i(terrainShader.id(),
                        locations.focusMode(), FocusCompositor.MODE_HOLE);
            }
        }
    }

    @Inject(method = "renderOpaque(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;)V", at = @At("RETURN"), require = 0)
    private void voxymapaddon$restoreOpaqueTexture(MDICViewport viewport, CallbackInfo ci) {
        // Rebinds the texture that was on the ore-mask unit before this pass, if one was recorded.
        voxymapaddon$restoreTexture(voxymapaddon$opaquePreviousOreTexture, OreMaskTexture.TEXTURE_UNIT);
        // Reset so that a later pass which binds no mask cannot rebind this stale id.
        voxymapaddon$opaquePreviousOreTexture = -1;
    }

    @Inject(method = "renderTranslucent(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$setTranslucentRoofCut(MDICViewport viewport, CallbackInfo ci) {
        // Same gate as the opaque pass; cancelling here leaves the translucent field at -1.
        if (!voxymapaddon$mapShowsVoxy()) {
            ci.cancel();
            return;
        }
        // The translucent head neither begins nor cancels a focus frame, so its focus uniforms
        // follow whatever frame state the opaque pass left.
        voxymapaddon$setRoofCutUniforms(translucentTerrainShader);
        voxymapaddon$translucentPreviousOreTexture = voxymapaddon$setOreMaskUniforms(
                translucentTerrainShader);
    }

    @Inject(method = "renderTranslucent(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;)V", at = @At("RETURN"), require = 0)
    private void voxymapaddon$restoreTranslucentTexture(MDICViewport viewport, CallbackInfo ci) {
        // Mirrors the opaque restore, using the translucent field.
        voxymapaddon$restoreTexture(voxymapaddon$translucentPreviousOreTexture,
                OreMaskTexture.TEXTURE_UNIT);
        voxymapaddon$translucentPreviousOreTexture = -1;
    }

    // The temporal pass is skipped as well whenever the map does not need Voxy.
    @Inject(method = "renderTemporal(Lme/cortex/voxy/client/core/rendering/section/backend/mdic/MDICViewport;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$hideTemporalOutsideMap(MDICViewport viewport, CallbackInfo ci) {
        // The temporal pass gets no uniforms here; it is only gated.
        if (!voxymapaddon$mapShowsVoxy()) {
            ci.cancel();
        }
    }

    /**
     * Writes by program id through glProgramUniform, so it can run before Voxy binds the shader;
     * each value is sent only when its location is non-negative.
     */
    private static void voxymapaddon$setRoofCutUniforms(Shader shader) {
        // Returns before the cache is touched, so no locations are queried for an unpatched shader
        // or a non-OpenGL backend.
        if (!VoxyShaderPatcher.isSupported() || !GraphicsBackend.openGl()) {
            return;
        }

        VoxymapUniformLocations locations = voxymapaddon$locationsFor(shader);
        // Both flags are read once, so every uniform written in this call reflects the same state.
        boolean enabled = NetherRoofController.isActive();
        boolean layers = MapLayers.active();
        // Map layer cut.
        if (locations.layerOn() >= 0) {
            // The on/off flag is always written, but the Y value only while layers are active;
            // with layers off the program keeps its previous Y and the flag alone turns the cut
            // off.
            GL41C.glProgramUniform1i(shader.id(), locations.layerOn(), layers ? 1 : 0);
        }
        if (layers && locations.layerY() >= 0) {
            GL41C.glProgramUniform1f(shader.id(), locations.layerY(), MapLayers.cutY());
        }
        // Focus mode 1 while a focus frame is active, 0 otherwise.
        boolean focus = FocusCompositor.inFrame();
        if (locations.focusMode() >= 0) {
            // Example: inside a focus frame the mode is MODE_HOLE, and the draw wrapper raises it
            // to MODE_OCCLUDERS only around its replay; outside a frame it is MODE_OFF.
            GL41C.glProgramUniform1i(shader.id(), locations.focusMode(),
                    focus ? FocusCompositor.MODE_HOLE : FocusCompositor.MODE_OFF);
        }
        if (focus) {
            // The eight focus locations are handed to FocusCompositor, which writes the values
            // itself; any -1 among them is passed on as it is.
            FocusCompositor.upload(shader.id(),
                    locations.focusCenter(), locations.focusRadius(),
                    locations.focusPlayer(), locations.focusCamera(),
                    locations.focusForward(), locations.focusDepth(),
                    locations.focusWell(), locations.focusCut());
        }
        // Light from the player's held lamp, placed one block above the player.
        boolean lamp = PlayerFocus.active();
        if (locations.lampLevel() >= 0) {
            // The level is 9 with the lamp active and 0 otherwise; the position below is sent only
            // while the lamp is active, so with the lamp off the program keeps its last position.
            GL41C.glProgramUniform1f(shader.id(), locations.lampLevel(),
                    lamp ? 9.0F : 0.0F);
        }
        if (lamp && locations.lampPos() >= 0) {
            // Example: a player at y = 64.0 gives a lamp at y = 65.0; the double coordinates are
            // narrowed to float.
            GL41C.glProgramUniform3f(shader.id(), locations.lampPos(),
                    (float) PlayerFocus.x(),
                    (float) PlayerFocus.y() + 1.0F,
                    (float) PlayerFocus.z());
        }
        if (locations.enabled() >= 0) {
            // The flag is always written; the five cutoff and aperture values are sent only while
            // the roof controller is active and keep their previous values otherwise.
            GL41C.glProgramUniform1i(shader.id(), locations.enabled(), enabled ? 1 : 0);
        }
        if (enabled) {
            if (locations.globalCutoff() >= 0) {
                GL41C.glProgramUniform1f(shader.id(), locations.globalCutoff(),
                        NetherRoofState.uniformCutoff());
            }
            if (locations.apertureCenterX() >= 0) {
                GL41C.glProgramUniform1f(shader.id(), locations.apertureCenterX(),
                        NetherRoofState.apertureCenterX());
            }
            if (locations.apertureCenterZ() >= 0) {
                GL41C.glProgramUniform1f(shader.id(), locations.apertureCenterZ(),
                        NetherRoofState.apertureCenterZ());
            }
            if (locations.apertureInnerCutoff() >= 0) {
                GL41C.glProgramUniform1f(shader.id(), locations.apertureInnerCutoff(),
                        NetherRoofState.apertureInnerCutoff());
            }
            if (locations.apertureRadius() >= 0) {
                GL41C.glProgramUniform1f(shader.id(), locations.apertureRadius(),
                        NetherRoofState.apertureRadius());
            }
        }
    }

    /**
     * Returns the id that was bound on the ore-mask unit before the mask replaced it, or -1 when
     * no mask was bound, which the restore helper treats as leave alone.
     */
    private static int voxymapaddon$setOreMaskUniforms(Shader shader) {
        if (!VoxyShaderPatcher.isSupported() || !GraphicsBackend.openGl()) {
            return -1;
        }

        VoxymapUniformLocations locations = voxymapaddon$locationsFor(shader);
        // With nothing marked, only the enable flag is written, as 0, and no texture is bound.
        boolean enabled = OreMaskTexture.hasAnyMarked();
        if (locations.oreMaskEnabled() >= 0) {
            GL41C.glProgramUniform1i(shader.id(), locations.oreMaskEnabled(), enabled ? 1 : 0);
        }
        if (enabled) {
            // Remember the texture on unit 30 while leaving the active unit
            // unchanged, then bind the mask there by DSA.
            int previousActiveTexture = GL11C.glGetInteger(GL13C.GL_ACTIVE_TEXTURE);
            // GL_TEXTURE_BINDING_2D reports the active unit's binding, so the mask unit is made
            // active just long enough to read it, and then the caller's active unit is put back.
            GL13C.glActiveTexture(GL41C.GL_TEXTURE0 + OreMaskTexture.TEXTURE_UNIT);
            int previousTexture = GL11C.glGetInteger(GL41C.GL_TEXTURE_BINDING_2D);
            GL13C.glActiveTexture(previousActiveTexture);
            // glBindTextureUnit binds straight to the unit without changing the active unit.
            GL45C.glBindTextureUnit(OreMaskTexture.TEXTURE_UNIT, OreMaskTexture.textureId());
            // Example: if the unit held texture 12, then 12 is returned and rebound by the pass's
            // RETURN hook; if it held nothing, 0 is returned, and rebinding 0 empties the unit
            // again.
            return previousTexture;
        }
        return -1;
    }

    private static void voxymapaddon$restoreTexture(
            int previousTexture, int textureUnit) {
        // Only -1 means nothing was replaced; 0 is a real previous state and is restored by
        // binding 0.
        if (previousTexture >= 0) {
            GL45C.glBindTextureUnit(textureUnit, previousTexture);
        }
    }

}
