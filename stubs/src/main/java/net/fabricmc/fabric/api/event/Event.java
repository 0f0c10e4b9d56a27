// Stand-in for net.fabricmc.fabric.api.event.Event: a list of registered listeners and an invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** {@code combine} turns the live listener list into one listener that calls each in order. */
    public Event(Function<List<T>, T> combine) {
        this.invoker = combine.apply(this.listeners);
    }

    public void register(T listener) {
        this.listeners.add(listener);
    }

    /** Calls every registered listener, in registration order. */
    public T invoker() {
        return this.invoker;
    }
}
