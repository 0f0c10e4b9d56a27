/*
 * Finds where the player stands on a route and what lies ahead of them, working only in the
 * horizontal x/z plane. locate searches for the nearest segment, first in a window around a hint
 * index and then over the whole route if that window's best match is too far away. It then sums
 * the remaining length and a per-mode time estimate, scales the time by calibration, and scans
 * forward for the next change of travel mode. pointAhead walks the same segments to interpolate a
 * 3D position a given distance further on.
 */
package dev.meldario.voxymapaddon.client.nav;

import java.util.List;

/** Locates the player on a {@link Route} and projects ETA and look-ahead points. */
public final class RouteProgress {
    /**
     * The hint window runs from two segments behind the hint to 64 segments ahead of it.
     */
    static final int SEARCH_BACK = 2;
    static final int SEARCH_AHEAD = 64;

    /** Beyond this distance from the hint window the whole route is searched instead. */
    static final double FULL_SEARCH_BLOCKS = 48;

    private RouteProgress() {}

    /**
     * to and unknown come from the point where the change begins; distance is counted in blocks
     * from the player's projected position.
     */
    public record Transition(TravelMode to, boolean unknown, double distance) {}

    /**
     * along is the distance from the segment's start to the player's projection onto it; offRoute
     * is the horizontal gap between the player and that projection; next is null when no change
     * lies ahead.
     */
    public record State(
            int segment,
            double along,
            double offRoute,
            double remaining,
            double remainingSeconds,
            Transition next) {}

    /**
     * An out-of-range hint is clamped into range, so any int is accepted; a route with fewer than
     * two points yields an all-zero state.
     */
    public static State locate(Route route, double x, double z, int hint) {
        List<Route.Point> points = route.points();
        int segments = points.size() - 1;
        if (segments < 1) {
            return new State(0, 0, 0, 0, 0, null);
        }
        // Example: hint 10 on a 100-segment route searches segments 8 to 74.
        int from = Math.max(0, Math.min(segments - 1, hint) - SEARCH_BACK);
        int to = Math.min(segments - 1, Math.max(0, hint) + SEARCH_AHEAD);
        double[] best = nearest(points, x, z, from, to);
        // The nearest segment inside the hint window is too far away: probe the whole route.
        if (best[1] > FULL_SEARCH_BLOCKS && (from > 0 || to < segments - 1)) {
            // Only runs when the window did not already cover every segment.
            best = nearest(points, x, z, 0, segments - 1);
        }
        int segment = (int) best[0];
        double along = best[2];
        double segmentLength = length(points.get(segment), points.get(segment + 1));
        double remaining = Math.max(0, segmentLength - along);
        // Each segment is timed at the speed of the mode stored on its starting point.
        double modeSeconds = remaining * points.get(segment).mode().secondsPerBlock();
        for (int i = segment + 1; i < segments; i++) {
            double part = length(points.get(i), points.get(i + 1));
            remaining += part;
            modeSeconds += part * points.get(i).mode().secondsPerBlock();
        }
        // Example: a route of 100 walking blocks estimates 20 s; if the route's known time is 30 s
        // the scale is 1.5.
        double scale = calibration(route);

        // Next change of mode (or of the unknown flag), with the distance until it begins.
        Transition next = null;
        Route.Point current = points.get(segment);
        // Counting starts with the unwalked rest of the current segment, then adds whole segments
        // until a point differs from the current one.
        double ahead = Math.max(0, segmentLength - along);
        for (int i = segment + 1; i < segments; i++) {
            Route.Point point = points.get(i);
            if (point.mode() != current.mode() || point.unknown() != current.unknown()) {
                next = new Transition(point.mode(), point.unknown(), ahead);
                break;
            }
            ahead += length(point, points.get(i + 1));
        }
        return new State(segment, along, best[1], remaining, modeSeconds * scale, next);
    }

    /** A position {@code distance} blocks along the route from the given segment location. */
    public static double[] pointAhead(Route route, int segment, double along, double distance) {
        List<Route.Point> points = route.points();
        // The distance is measured from the start of segment, so along must be added first.
        double left = along + distance;
        for (int i = Math.max(0, segment); i < points.size() - 1; i++) {
            Route.Point a = points.get(i);
            Route.Point b = points.get(i + 1);
            double part = length(a, b);
            // On the last segment t is capped at 1, so overshooting the route's end returns its
            // final point; a zero-length segment also yields its end point.
            if (left <= part || i == points.size() - 2) {
                double t = part <= 0 ? 1 : Math.min(1, left / part);
                return new double[] {
                    a.x() + (b.x() - a.x()) * t, a.y() + (b.y() - a.y()) * t, a.z() + (b.z() - a.z()) * t
                };
            }
            left -= part;
        }
        Route.Point last = points.getLast();
        return new double[] {last.x(), last.y(), last.z()};
    }

    /**
     * Factor that scales the mode-speed estimate of the whole route to the route's known total
     * travel time; 1 when either is not positive.
     */
    static double calibration(Route route) {
        double modeSeconds = 0;
        List<Route.Point> points = route.points();
        for (int i = 0; i < points.size() - 1; i++) {
            modeSeconds += length(points.get(i), points.get(i + 1)) * points.get(i).mode().secondsPerBlock();
        }
        // Example: route seconds 30 over a mode estimate of 20 gives 1.5.
        return modeSeconds <= 0 || route.seconds() <= 0 ? 1 : route.seconds() / modeSeconds;
    }

    /**
     * Returns {segment index, distance, along} packed as doubles; the index is cast back to int by
     * the caller.
     */
    private static double[] nearest(List<Route.Point> points, double x, double z, int from, int to) {
        double bestDistance = Double.POSITIVE_INFINITY;
        int bestSegment = from;
        double bestAlong = 0;
        for (int i = from; i <= to; i++) {
            Route.Point a = points.get(i);
            Route.Point b = points.get(i + 1);
            double dx = b.x() - a.x();
            double dz = b.z() - a.z();
            double lengthSquared = dx * dx + dz * dz;
            // Clamped projection parameter; example: segment (0,0) to (10,0) with player at (4,3)
            // gives t 0.4, distance 3, along 4.
            double t = lengthSquared <= 0
                    ? 0
                    : Math.max(0, Math.min(1, ((x - a.x()) * dx + (z - a.z()) * dz) / lengthSquared));
            double distance = Math.hypot(x - (a.x() + t * dx), z - (a.z() + t * dz));
            // A later segment must be closer by more than 1e-9 to win, so near-ties keep the
            // earlier segment.
            if (distance < bestDistance - 1e-9) {
                bestDistance = distance;
                bestSegment = i;
                bestAlong = t * Math.sqrt(lengthSquared);
            }
        }
        return new double[] {bestSegment, bestDistance, bestAlong};
    }

    /**
     * Ignores y, so route distances and times do not count climbs or drops.
     */
    static double length(Route.Point a, Route.Point b) {
        return Math.hypot(b.x() - a.x(), b.z() - a.z());
    }
}
