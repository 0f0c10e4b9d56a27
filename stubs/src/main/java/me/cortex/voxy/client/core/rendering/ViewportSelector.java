// Stand-in for me.cortex.voxy.client.core.rendering.ViewportSelector: the default viewport plus
// extra viewports by key.
package me.cortex.voxy.client.core.rendering;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class ViewportSelector {
    private final Supplier<Viewport<?>> factory;
    private final Viewport<?> viewport;
    private final Map<Object, Viewport<?>> extra = new ConcurrentHashMap<>();

    public ViewportSelector(Supplier<Viewport<?>> factory) {
        this.factory = factory;
        this.viewport = factory.get();
    }

    public Viewport<?> getViewport() {
        return viewport;
    }

    /** The extra viewport for {@code key}, made on first use. */
    public Viewport<?> getOrCreate(Object key) {
        return extra.computeIfAbsent(key, k -> factory.get());
    }
}
