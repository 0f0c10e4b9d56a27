// Stand-in for me.cortex.voxy.client.core.IVoxyRenderSystemHolder: the owner of Voxy's render
// system (the world renderer in the game), which builds it for a world and shuts it down.
package me.cortex.voxy.client.core;

import java.util.concurrent.atomic.AtomicReference;

import me.cortex.voxy.client.config.VoxyConfig;
import me.cortex.voxy.commonImpl.WorldIdentifier;

public interface IVoxyRenderSystemHolder {
    /** The holder of the running client; empty while Voxy does not render. */
    AtomicReference<IVoxyRenderSystemHolder> CURRENT = new AtomicReference<>();

    static IVoxyRenderSystemHolder getNullableHolder() {
        return CURRENT.get();
    }

    static VoxyRenderSystem getNullable() {
        IVoxyRenderSystemHolder holder = getNullableHolder();
        return holder == null ? null : holder.voxy$getRenderSystem();
    }

    VoxyRenderSystem voxy$getRenderSystem();

    void voxy$shutdownRenderer();

    void voxy$createRenderer();

    /** A holder that renders the world named by its {@code world} field. */
    final class Basic implements IVoxyRenderSystemHolder {
        private WorldIdentifier world;
        private VoxyRenderSystem renderSystem;

        public Basic(WorldIdentifier world) {
            this.world = world;
        }

        @Override
        public VoxyRenderSystem voxy$getRenderSystem() {
            return renderSystem;
        }

        @Override
        public void voxy$shutdownRenderer() {
            renderSystem = null;
        }

        /** Builds a render system for the world's engine; none when the world or Voxy is absent. */
        @Override
        public void voxy$createRenderer() {
            var engine = world == null ? null : world.getOrCreateEngine();
            VoxyConfig config = VoxyConfig.CONFIG;
            renderSystem = engine == null ? null
                    : new VoxyRenderSystem(engine, config == null ? 0 : config.sectionRenderDistance);
        }
    }
}
