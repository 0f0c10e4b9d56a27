/*
 * Reads the importer object off each Voxy client import task by reflection and asks VoxyImports
 * whether it belongs to VoxyMap. For VoxyMap's imports the completion chat message is dropped, and
 * for background imports the progress bar setup and the progress updates are cancelled. All three
 * hooks share one lazily cached Field.
 */
package dev.meldario.voxymapaddon.client.mixin;

import dev.meldario.voxymapaddon.client.bobby.VoxyImports;

import java.lang.reflect.Field;

import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Quiets Voxy's completion chat message and progress display for imports started by VoxyMap.
 * Other imports keep Voxy's own messages and progress.
 */
@Mixin(targets = "me.cortex.voxy.client.ClientImportManager$ClientImportTask", remap = false)
public abstract class VoxyImportTaskMixin {
    /**
     * Static, so the reflective lookup is shared by all task instances.
     */
    @Unique
    private static Field voxymapaddon$importer;

    @Unique
    private Object voxymapaddon$importer() {
        try {
            if (voxymapaddon$importer == null) {
                // The field is declared on ImportManager$ImportTask, so it is looked up there; the
                // get(this) below succeeds only when this task is an instance of that class.
                Field f = Class.forName("me.cortex.voxy.commonImpl.ImportManager$ImportTask")
                        .getDeclaredField("importer");
                // Access checks are switched off so a non-public field can be read.
                f.setAccessible(true);
                voxymapaddon$importer = f;
            }
            return voxymapaddon$importer.get(this);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any lookup or access failure yields null, which is passed to VoxyImports as it is;
            // if the failure came before the Field was cached, the lookup is tried again on the
            // next call.
            return null;
        }
    }

    /** Drops Voxy's completion chat message for VoxyMap's own imports. */
    @Redirect(method = "lambda$onCompleted$0(I)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/components/ChatComponent;"
                            + "addClientSystemMessage(Lnet/minecraft/network/chat/Component;)V"),
            require = 0)
    private void voxymapaddon$quietFinish(ChatComponent chat, Component message) {
        // The redirect replaces the chat call, so Voxy's message is posted only when it is issued
        // again here, for imports that are not VoxyMap's.
        if (!VoxyImports.ours(voxymapaddon$importer())) {
            chat.addClientSystemMessage(message);
        }
    }

    /** No progress bar for background imports. */
    @Inject(method = "lambda$new$0()V", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$noBarInBackground(CallbackInfo ci) {
        // Cancels the task's constructor lambda at its head, so none of it runs for a background
        // import.
        if (VoxyImports.background(voxymapaddon$importer())) {
            ci.cancel();
        }
    }

    /** No progress updates for background imports. */
    @Inject(method = "lambda$onUpdate$0(II)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void voxymapaddon$noProgressInBackground(int done, int total,
                                                     CallbackInfo ci) {
        if (VoxyImports.background(voxymapaddon$importer())) {
            ci.cancel();
        }
    }
}
