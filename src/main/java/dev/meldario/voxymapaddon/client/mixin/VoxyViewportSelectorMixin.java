package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.WindowMapRenderer;

import me.cortex.voxy.client.core.rendering.Viewport;
import me.cortex.voxy.client.core.rendering.ViewportSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Substitutes the window map's viewport while it's rendering (see {@link WindowMapRenderer}).
 *
 * <p>While {@link WindowMapRenderer#rendering()} is set and the renderer has a window viewport for
 * this selector, {@code getViewport} returns that viewport; otherwise Voxy's normal viewport is
 * used.</p>
 */
@Mixin(value = ViewportSelector.class, remap = false)
public abstract class VoxyViewportSelectorMixin {
    /**
     * Cancellable at the head: setting a return value skips getViewport's body entirely.
     */
    @Inject(
            method = "getViewport", require = 0,
            at = @At("HEAD"), cancellable = true
    )
    private void voxymapaddon$useWindowViewport(final CallbackInfoReturnable<Viewport<?>> cir) {
        if (!WindowMapRenderer.rendering()) return;

        // The pattern match also rejects null, so with no window viewport for this selector the
        // call falls through to Voxy's own result. At runtime "this" is the target
        // ViewportSelector.
        if (WindowMapRenderer.windowViewport(this) instanceof Viewport<?> vp) cir.setReturnValue(vp);
    }
}
