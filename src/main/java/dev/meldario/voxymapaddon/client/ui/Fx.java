package dev.meldario.voxymapaddon.client.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * Frame-driven animation primitive: a frame clock (seconds) plus stateful keyed eased values. Everything
 * animates off the render clock, never the simulation tick.
 */
public final class Fx {
    private static final class Slot {
        float value;
        float velocity;

        long stamp;
        boolean seen;
    }

    private final Map<Object, Slot> slots = new HashMap<>();
    private long now = System.nanoTime();
    private float dt;

    /** Timing the cadence actually holds (EMA of frame deltas); glides clamp to this. */
    private float typicalDt;

    /** Call once per rendered frame. */
    public void frame() {
        long t = System.nanoTime();
        // Capped at 0.1 s so a stalled frame cannot jump every animation at once. The first delta
        // is measured from construction.
        this.dt = Math.min(0.1f, (t - this.now) / 1_000_000_000f);
        this.now = t;
        // Seed the average with the first delta so it does not start from zero.
        if (this.typicalDt <= 0f) this.typicalDt = this.dt;
        // Uses the average from before this frame's update. At a steady 60 fps (0.0167 s) the cap
        // is 0.033 s, so a 0.1 s hitch advances a glide by only 0.033 s. The cap never drops below
        // 1/60 s.
        this.glideDt = Math.min(this.dt, Math.max(1f / 60f, this.typicalDt * 2f));
        // Moving average weighting the newest delta at 20%.
        this.typicalDt += (this.dt - this.typicalDt) * 0.2f;
    }

    /** Frame delta in seconds since the previous {@link #frame()}, capped at 0.1 s. */
    public float dt() {
        return this.dt;
    }

    /**
     * Eases a keyed value toward {@code target} over {@code durationMs}, starting at the target on first
     * sight so widgets never fade in from zero.
     */
    public float ease(Object key, float target, float durationMs) {
        Slot s = this.slots.computeIfAbsent(key, k -> new Slot());
        if (!s.seen) {
            s.seen = true;
            s.value = target;
            return target;
        }
        // Exponential approach scaled by the frame delta.
        float k = Math.min(1f, this.dt * 1000f / Math.max(1f, durationMs));
        s.value += (target - s.value) * k;
        // Snap when close, or the approach would never reach the target exactly.
        if (Math.abs(target - s.value) < 0.002f) {
            s.value = target;
        }
        // Settled values ride the target exactly.
        return s.value == target ? target : s.value;
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    /** Cubic in-out: slow start, fast middle, slow finish — the popup open/close curve. */
    public static float inOut(float t) {
        t = clamp01(t);
        return t < 0.5f ? 4f * t * t * t : 1f - (float) Math.pow(-2f * t + 2f, 3) / 2f;
    }

    /**
     * Damped spring toward {@code target}, with velocity carrying across interruptions; snaps once close
     * and nearly at rest.
     */
    public float spring(Object key, float target, float responseMs, float damping) {
        Slot s = this.slots.computeIfAbsent(key, k -> new Slot());
        if (!s.seen) {
            s.seen = true;
            s.value = target;
            return target;
        }
        // Angular frequency for one period of responseMs, floored at 20 ms. For example, 200 ms
        // gives about 31.4 rad/s.
        float omega = (float) (2 * Math.PI / (Math.max(20f, responseMs) / 1000f));
        // Damping is clamped to [0.2, 1.2].
        float zeta = Math.max(0.2f, Math.min(1.2f, damping));
        // Fixed ~250 Hz internal integration regardless of frame rate (semi-implicit Euler).
        float step = Math.min(this.dt, 0.033f);
        // At the 0.033 s cap this is ceil(8.25) = 9 substeps of about 3.7 ms each. A zero delta
        // runs one substep of length 0 and leaves the state unchanged.
        int sub = Math.max(1, (int) Math.ceil(step / 0.004f));
        float h = step / sub;
        for (int i = 0; i < sub; i++) {
            float accel = omega * omega * (target - s.value) - 2 * zeta * omega * s.velocity;
            s.velocity += accel * h;
            s.value += s.velocity * h;
        }
        if (Math.abs(target - s.value) < 0.0015f && Math.abs(s.velocity) < 0.01f) {
            s.value = target;
            s.velocity = 0f;
        }
        return s.value;
    }

    /** Per-frame glide delta: the frame delta capped to twice the typical frame delta (at least 1/60 s). */
    private float glideDt;

    /**
     * Cadence glide: the value advances toward {@code target} at a constant rate (range spread over
     * {@code durationMs}) instead of easing into it, starting at {@code first} on first sight.
     */
    public float glide(Object key, float target, float durationMs, float first) {
        Slot s = this.slots.computeIfAbsent(key, k -> new Slot());
        if (!s.seen) {
            // Unlike ease and spring, a first sight starts at first and still moves this frame.
            s.seen = true;
            s.value = first;
        }
        // Constant rate per frame. With glideDt 1/60 s and 190 ms, each frame moves about 0.088,
        // so 0 to 1 takes about 12 frames.
        float step = this.glideDt * 1000f / Math.max(1f, durationMs);
        s.value = target > s.value ? Math.min(target, s.value + step) : Math.max(target, s.value - step);
        return s.value;
    }

    /** Forgets a keyed value so it starts fresh the next time it is asked for. */
    public void forget(Object key) {
        // The next ease, spring or glide on this key re-seeds it as on first sight.
        this.slots.remove(key);
    }
}
