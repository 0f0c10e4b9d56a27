/*
 * Makes every client clock report a fixed total tick count while the map's lighting override is
 * active, by answering the clock's totalTicks call before its own body runs.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Forces every client clock's total tick count while the map asks for a fixed
 * time of day.
 */
@SuppressWarnings({"UnresolvedMixinReference", "AddedMixinMembersNamePattern"})
@Mixin(targets = "net.minecraft.client.ClientClockManager$ClientClockInstance", remap = false)
public abstract class ClientClockManagerMixin {

    // Cancellable at HEAD, so a set return value skips the original body; require = 0 lets the
    // mixin load without error if the method isn't found, leaving clocks untouched.
    @Inject(
            method = "totalTicks",
            at = @At("HEAD"),
            cancellable = true,
            remap = false,
            require = 0)
    private void voxymapaddon$overrideMapClockTicks(CallbackInfoReturnable<Long> cir) {
        VoxyMapSettings.TimeOfDay mode = VoxyMapSettings.activeMapLightingOverride();
        if (mode != null) {
            cir.setReturnValue(mode.clockTicks());
        }
    }
}
