package dev.meldario.voxymapaddon.client.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.meldario.voxymapaddon.client.map.SpriteReadLock;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Closing a sprite takes the write side of the lock used by block colouring, so running colour
 * readers finish before the pixels are freed.
 */
@Mixin(value = SpriteContents.class, remap = false)
public abstract class SpriteContentsMixin {
    @WrapMethod(method = "close", remap = false, require = 0)
    private void voxymapaddon$waitForColourReaders(Operation<Void> original) {
        // The write lock waits until every read-lock holder has released. Unlocking in finally
        // keeps readers from blocking forever if close throws.
        SpriteReadLock.LOCK.writeLock().lock();
        try {
            original.call();
        } finally {
            SpriteReadLock.LOCK.writeLock().unlock();
        }
    }
}
