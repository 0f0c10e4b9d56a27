package dev.meldario.voxymapaddon.client.shapes;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Places waypoints along a shape outline, deterministically.
 *
 * <p>The unit outline (see {@link ShapeType.Outline}) is scaled by {@code width/2 x height/2},
 * rotated, and offset to the centre, giving a world polyline. Points are then spread over it by
 * arc length between the outline's anchor points, which are always included, and placed by
 * linear interpolation.
 */
public final class ShapeSampler {

    /** Upper bound on the number of generated points. */
    public static final int MAX_POINTS = 1500;

    private ShapeSampler() {}

    /** A generated point, snapped to whole blocks. */
    public record Point(int x, int z) {}

    public record Result(List<Point> points, double spacing, double perimeter) {}

    public static Result sample(ShapeParams p) {
        ShapeType.Outline outline = p.type().outline();
        List<double[]> world = transform(outline.points(), p);

        double perimeter = length(world, outline.closed());
        int anchors = outline.anchors().size();

        int requested;
        if (p.densityMode() == ShapeParams.DensityMode.SPACING) {
            // count = round(perimeter / spacing) closed, +1 open so both ends get a marker
            double spacing = Math.max(0.5, p.spacing());
            requested = (int) Math.round(perimeter / spacing);
            if (!outline.closed()) {
                requested += 1;
            }
        } else {
            requested = p.count();
        }
        // Capped at MAX_POINTS, but the lower bound is applied last, so every anchor (and at least
        // 2 points) still fits.
        requested = Math.max(Math.max(anchors, 2), Math.min(requested, MAX_POINTS));

        List<double[]> chosen = distribute(world, outline, requested);
        List<Point> pts = dedupe(chosen);
        // A closed outline has one gap per point, an open one one fewer. For example, perimeter
        // 100 with 10 closed points gives 10.
        double spacing = pts.size() <= 1 ? 0 : perimeter / (outline.closed() ? pts.size() : Math.max(1, pts.size() - 1));
        return new Result(pts, spacing, perimeter);
    }

    /** Unit outline -> world coords: scale by half-extents, rotate, offset to the centre. */
    private static List<double[]> transform(List<double[]> unit, ShapeParams p) {
        double rad = Math.toRadians(p.rotationDeg());
        double cos = Math.cos(rad), sin = Math.sin(rad);
        double hw = p.width() / 2.0, hh = p.height() / 2.0;

        List<double[]> out = new ArrayList<>(unit.size());
        for (double[] u : unit) {
            double x = u[0] * hw;
            double y = u[1] * hh;
            // Rotate in the x/z plane.
            double rx = x * cos - y * sin;
            double ry = x * sin + y * cos;
            // The +0.5 centres on the block, matching the floor in dedupe.
            out.add(new double[] { p.centerX() + 0.5 + rx, p.centerZ() + 0.5 + ry });
        }
        return out;
    }

    private static double length(List<double[]> pts, boolean closed) {
        double sum = 0;
        int n = pts.size();
        // A closed outline adds the wrap-around segment from the last point back to the first.
        int segs = closed ? n : n - 1;
        for (int i = 0; i < segs; i++) {
            sum += dist(pts.get(i), pts.get((i + 1) % n));
        }
        return sum;
    }

    private static double dist(double[] a, double[] b) {
        return Math.hypot(a[0] - b[0], a[1] - b[1]);
    }

    /**
     * Walk the polyline by arc length and emit {@code count} points spread along it.
     * Anchor points are guaranteed to be included: the remaining points are split over the
     * anchor-to-anchor arcs, with counts allocated by length (largest remainder).
     */
    private static List<double[]> distribute(List<double[]> pts, ShapeType.Outline outline, int count) {
        List<Integer> anchors = new ArrayList<>(outline.anchors());
        // Arcs are built between consecutive anchors, so their order must follow the outline.
        anchors.sort(null); // ascending = their natural order along the outline
        boolean closed = outline.closed();

        // Arc spans between consecutive anchors (wrapping for closed outlines).
        int arcCount = closed ? anchors.size() : anchors.size() - 1;
        double[] arcLen = new double[arcCount];
        double total = 0;
        for (int a = 0; a < arcCount; a++) {
            int from = anchors.get(a);
            int to = anchors.get((a + 1) % anchors.size());
            arcLen[a] = arcLength(pts, from, to, closed);
            total += arcLen[a];
        }

        // Allocate the non-anchor points across arcs by length (largest remainder).
        int free = count - anchors.size();
        int[] alloc = new int[arcCount];
        if (free > 0 && total > 0) {
            double[] exact = new double[arcCount];
            int given = 0;
            for (int a = 0; a < arcCount; a++) {
                // For example, 5 free points over arcs of 30 and 10 give exact 3.75 and 1.25,
                // floors 3 and 1, and the extra to the first arc: 4 and 1.
                exact[a] = free * arcLen[a] / total;
                alloc[a] = (int) Math.floor(exact[a]);
                given += alloc[a];
            }
            for (int i = given; i < free; i++) {
                int best = -1;
                double bestRem = -1;
                for (int a = 0; a < arcCount; a++) {
                    double rem = exact[a] - alloc[a];
                    if (rem > bestRem) {
                        bestRem = rem;
                        best = a;
                    }
                }
                alloc[best]++;
                // Pushes that arc's remainder below zero, so each arc receives at most one extra.
                exact[best] -= 1;
            }
        }

        List<double[]> out = new ArrayList<>(count);
        for (int a = 0; a < arcCount; a++) {
            int from = anchors.get(a);
            int to = anchors.get((a + 1) % anchors.size());
            double len = arcLen[a];
            // The anchor comes first, then k interior points at equal arc-length steps; k = 3 on
            // an arc of 40 gives 10, 20 and 30.
            out.add(pts.get(from)); // anchor itself
            int k = alloc[a];
            for (int j = 1; j <= k; j++) {
                double s = len * j / (k + 1); // evenly inside the arc
                out.add(pointAt(pts, from, to, closed, s));
            }
        }
        if (!closed) {
            // On an open outline the last anchor starts no arc, so it is added here.
            double[] last = pts.get(anchors.get(anchors.size() - 1));
            out.add(last);
        }
        return out;
    }

    /** Next index along the polyline, wrapping past the last point. */
    private static int next(int i, int n) {
        return (i + 1) % n;
    }

    private static double arcLength(List<double[]> pts, int from, int to, boolean closed) {
        int n = pts.size();
        double sum = 0;
        int i = from;
        int guard = 0;
        while (true) {
            int j = next(i, n);
            sum += dist(pts.get(i), pts.get(j));
            i = j;
            // With a single anchor on a closed outline from equals to, and the arc is the whole
            // loop. The guard ends the walk after about one lap if to is never reached.
            if (i == to || guard++ > n) {
                break;
            }
        }
        return sum;
    }

    /** The point {@code s} blocks along the arc from {@code from} toward {@code to}. */
    private static double[] pointAt(List<double[]> pts, int from, int to, boolean closed, double s) {
        int n = pts.size();
        int i = from;
        int guard = 0;
        while (guard++ <= n) {
            int j = next(i, n);
            double[] a = pts.get(i);
            double[] b = pts.get(j);
            double d = dist(a, b);
            // Stops at to even if s is left over; t capped at 1 returns the arc's end.
            if (s <= d || j == to) {
                double t = d == 0 ? 0 : Math.min(1, s / d);
                return new double[] { a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t };
            }
            s -= d;
            i = j;
        }
        // The walk never reached the target index: fall back to the anchor.
        return pts.get(to);
    }

    /** Drop sub-block duplicates without disturbing the generation order. */
    private static List<Point> dedupe(List<double[]> pts) {
        // Points in the same block collapse to the first one, in generation order, so fewer than
        // the requested points can result.
        Set<Point> seen = new LinkedHashSet<>();
        for (double[] p : pts) {
            seen.add(new Point((int) Math.floor(p[0]), (int) Math.floor(p[1])));
        }
        return new ArrayList<>(seen);
    }
}
