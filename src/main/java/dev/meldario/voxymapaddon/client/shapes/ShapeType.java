package dev.meldario.voxymapaddon.client.shapes;

import java.util.ArrayList;
import java.util.List;

/**
 * A shape that can be stamped as waypoints.
 *
 * <p>Outlines are authored in a normalized box: x ∈ [-1, 1] (left → right) and
 * y ∈ [-1, 1] (top → bottom, matching screen space for the preview).
 */
public enum ShapeType {
    // ── Heart family ────────────────────────────────────────────────
    HEART_CLASSIC ("heart_classic", "♥", 1.0),   // x exponent 3
    HEART_WIDE    ("heart_wide",    "♥", 0.75),  // x exponent 1
    HEART_ROUND   ("heart_round",   "♥", 1.0),   // built cusps, gentle dip
    HEART_SHARP   ("heart_sharp",   "♥", 1.0),   // built cusps, deep notch

    // ── Round ───────────────────────────────────────────────────────
    CIRCLE        ("circle",        "●", 1.0),
    ELLIPSE       ("ellipse",       "●", 0.6),

    // ── Polygons ────────────────────────────────────────────────────
    SQUARE        ("square",        "■", 1.0),
    RECTANGLE     ("rectangle",     "■", 0.5),
    TRIANGLE      ("triangle",      "▲", 1.0),
    DIAMOND       ("diamond",       "◆", 1.0),
    PENTAGON      ("pentagon",      "⬠", 1.0),
    HEXAGON       ("hexagon",       "⬡", 1.0),
    OCTAGON       ("octagon",       "●", 1.0),

    // ── Stars ───────────────────────────────────────────────────────
    STAR5         ("star5",         "★", 1.0),
    STAR6         ("star6",         "★", 1.0),
    STAR4         ("star4",         "✦", 1.0),   // cuspid

    // ── Symbols ─────────────────────────────────────────────────────
    CROSS         ("cross",         "✚", 1.0),
    ARROW         ("arrow",         "➤", 1.0),
    SPIRAL        ("spiral",        "\u0e51", 1.0);

    private final String id;
    private final String symbol;
    /**
     * Height divided by width: RECTANGLE at 0.5 with width 40 gives height 20.
     */
    private final double defaultAspect; // height : width

    ShapeType(String id, String symbol, double defaultAspect) {
        this.id = id;
        this.symbol = symbol;
        this.defaultAspect = defaultAspect;
    }

    public String id() { return id; }
    /**
     * For example "voxymap.shape.heart_classic".
     */
    public String translationKey() { return "voxymap.shape." + id; }
    public String symbol() { return symbol; }
    public double defaultAspect() { return defaultAspect; }
    public boolean isHeart() {
        return this == HEART_CLASSIC || this == HEART_WIDE || this == HEART_ROUND || this == HEART_SHARP;
    }

    /**
     * A null or unknown id falls back to HEART_CLASSIC, so stored ids and share codes always
     * resolve to some shape.
     */
    public static ShapeType byId(String id) {
        for (ShapeType t : values()) if (t.id.equals(id)) return t;
        return HEART_CLASSIC;
    }

    /** A shape outline: a traced point list, its closed-ness, and sharp-corner vertices. */
    public record Outline(List<double[]> points, boolean closed, List<Integer> anchors) {
    }

    /** Build the normalized (−1..1) outline for this shape. */
    public Outline outline() {
        return switch (this) {
            case HEART_CLASSIC -> classicHeart(3);
            case HEART_WIDE -> classicHeart(1);
            case HEART_ROUND -> builtHeart(0.50, -0.42, 140, 20);
            case HEART_SHARP -> builtHeart(0.46, -0.50, 155, -30);
            // These pairs share one outline and differ only in defaultAspect.
            case CIRCLE, ELLIPSE -> circle();
            case SQUARE, RECTANGLE -> polygon(new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}});
            // Polygons are not normalized, so this triangle spans y from -1 to 0.85.
            case TRIANGLE -> polygon(new double[][]{{0, -1}, {1, 0.85}, {-1, 0.85}});
            case DIAMOND -> polygon(new double[][]{{0, -1}, {1, 0}, {0, 1}, {-1, 0}});
            case PENTAGON -> regular(5);
            case HEXAGON -> regular(6);
            case OCTAGON -> regular(8);
            case STAR5 -> star(5, 0.42);
            case STAR6 -> star(6, 0.55);
            case STAR4 -> cuspStar(0.7);
            case CROSS -> polygon(new double[][]{
                    {-0.33, -1}, {0.33, -1}, {0.33, -0.33}, {1, -0.33},
                    {1, 0.33}, {0.33, 0.33}, {0.33, 1}, {-0.33, 1},
                    {-0.33, 0.33}, {-1, 0.33}, {-1, -0.33}, {-0.33, -0.33}});
            case ARROW -> polygon(new double[][]{
                    {0, -1}, {1, 0.05}, {0.4, 0.05}, {0.4, 1}, {-0.4, 1}, {-0.4, 0.05}, {-1, 0.05}});
            case SPIRAL -> spiral();
        };
    }

    /**
     * Classic parametric heart curve; the horizontal coordinate is
     * {@code 16·sin(t)·|sin(t)|^(xPow-1)}, so {@code xPow} shapes the lobes.
     */
    private static Outline classicHeart(int xPow) {
        int res = CURVE_RES;
        List<double[]> pts = new ArrayList<>(res);
        for (int i = 0; i < res; i++) {
            double t = Math.PI * 2 * i / res;
            double s = Math.sin(t);
            // xPow 3 gives 16·sin³t, the classic heart; xPow 1 gives 16·sin t with fuller lobes.
            // At s = 0, pow(0, 0) is 1, so x stays 0.
            double x = 16 * s * Math.pow(Math.abs(s), xPow - 1);
            double y = 13 * Math.cos(t) - 5 * Math.cos(2 * t) - 2 * Math.cos(3 * t) - Math.cos(4 * t);
            pts.add(new double[]{x, -y}); // minus flips to "point down", top at min
        }
        // Each axis is stretched on its own to fill -1..1.
        normalize(pts);

        // Index 0 (t = 0, raw y = 5) is the top notch. The tip is at t = π (raw y = -17), index
        // 360; strict > keeps the first maximum.
        int tipIndex = 0; // largest y (bottom point)
        for (int i = 1; i < pts.size(); i++) {
            if (pts.get(i)[1] > pts.get(tipIndex)[1]) tipIndex = i;
        }
        return new Outline(pts, true, List.of(0, tipIndex));
    }

    /**
     * Heart built from two mirrored cusp arcs that converge at the bottom tip.
     * Each cusp is a circle of radius {@code r} centred at {@code (1-r, cy)},
     * swept {@code startDeg → endDeg} (y-up).
     */
    private static Outline builtHeart(double r, double cy, double startDeg, double endDeg) {
        List<double[]> pts = new ArrayList<>();
        List<Integer> anchors = new ArrayList<>();
        double cx = 1 - r;
        double endRad = Math.toRadians(endDeg);
        double startRad = Math.toRadians(startDeg);
        // Gives 121 points per cusp, both ends included.
        int steps = 120;

        anchors.add(0); // start of the right cusp, at the top notch
        for (int i = 0; i <= steps; i++) { // right cusp: start → 90° (the top bulge) → end
            double a = startRad + (endRad - startRad) * i / steps;
            // Subtracting the sine makes angles count y-up while the outline stays y-down.
            pts.add(new double[]{cx + r * Math.cos(a), cy - r * Math.sin(a)});
        }
        anchors.add(pts.size() - 1); // bottom-right of the right cusp
        pts.add(new double[]{0, 1}); // bottom tip
        anchors.add(pts.size() - 1);
        int leftStart = pts.size();
        for (int i = steps; i >= 0; i--) { // left cusp, mirrored, walking back up
            double a = startRad + (endRad - startRad) * i / steps;
            pts.add(new double[]{-(cx + r * Math.cos(a)), cy - r * Math.sin(a)});
        }
        // The left loop starts at the end angle, so leftStart is the bottom-left. The closing edge
        // runs from its last point back to index 0 across the notch. For HEART_ROUND, cx = 0.5 and
        // the start x is 0.5 + 0.5·cos140° ≈ 0.117, so that edge spans about 0.23 before
        // normalizing.
        anchors.add(leftStart); // bottom-left of the left cusp

        normalize(pts);
        return new Outline(pts, true, anchors);
    }

    private static Outline circle() {
        int res = CURVE_RES;
        List<double[]> pts = new ArrayList<>(res);
        for (int i = 0; i < res; i++) {
            double a = Math.PI * 2 * i / res;
            // Starts at the top (0, -1) and runs clockwise on screen; a = 90° gives (1, 0).
            pts.add(new double[]{Math.sin(a), -Math.cos(a)});
        }
        return new Outline(pts, true, List.of(0));
    }

    /** A flat polygon: just its corner points, already in [-1, 1]. */
    private static Outline polygon(double[][] verts) {
        List<double[]> pts = new ArrayList<>();
        List<Integer> anchors = new ArrayList<>();
        for (double[] v : verts) {
            // Every vertex is an anchor.
            anchors.add(pts.size());
            pts.add(new double[]{v[0], v[1]});
        }
        return new Outline(pts, true, anchors);
    }

    private static Outline regular(int n) {
        double[][] v = new double[n][];
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            v[i] = new double[]{Math.sin(a), -Math.cos(a)};
        }
        List<double[]> pts = new ArrayList<>();
        for (double[] p : v) pts.add(p);
        // A raw pentagon spans y from -1 to cos 36° ≈ 0.81 and x to ±0.95; normalize stretches it
        // to fill the box.
        normalize(pts);
        return polygon(pts.toArray(new double[0][]));
    }

    private static Outline star(int n, double inner) {
        double[][] v = new double[2 * n][];
        for (int i = 0; i < 2 * n; i++) {
            // 2n vertices at π/n steps; odd vertices sit on the inner radius.
            double a = Math.PI * i / n; // points at even i, roots at odd i
            double r = (i % 2 == 0) ? 1.0 : inner;
            v[i] = new double[]{r * Math.sin(a), -r * Math.cos(a)};
        }
        List<double[]> pts = new ArrayList<>();
        for (double[] p : v) pts.add(p);
        normalize(pts);
        return polygon(pts.toArray(new double[0][]));
    }

    /** 4-cusped star from a cuspid superellipse; independent of {@link #normalize} (its extent is exact). */
    private static Outline cuspStar(double p) {
        List<double[]> pts = new ArrayList<>(CURVE_RES);
        // p = 0.7 gives e ≈ 2.86. An exponent above 1 pulls the sides inward into cusps, while the
        // tips stay exactly at ±1.
        double e = 2.0 / p;
        for (int i = 0; i < CURVE_RES; i++) {
            double t = Math.PI * 2 * i / CURVE_RES;
            double s = Math.sin(t), c = Math.cos(t);
            double x = Math.signum(s) * Math.pow(Math.abs(s), e);
            double y = -Math.signum(c) * Math.pow(Math.abs(c), e); // up is negative y
            pts.add(new double[]{x, y});
        }
        // With 720 samples these are indices 0, 180, 360, 540: top, right, bottom, left.
        return new Outline(pts, true, List.of(0, CURVE_RES / 4, CURVE_RES / 2, 3 * CURVE_RES / 4));
    }

    /** Archimedean spiral, 2 turns; open curve anchored at both ends. */
    private static Outline spiral() {
        List<double[]> pts = new ArrayList<>(CURVE_RES);
        double turns = 2.0;
        // Uses <= so both ends are sampled, giving 721 points.
        for (int i = 0; i <= CURVE_RES; i++) {
            double t = (double) i / CURVE_RES;
            double a = Math.PI * 2 * turns * t;
            // Radius grows from 0 at the centre to 1 at the final point, which lands at the top
            // (0, -1).
            double r = t;
            pts.add(new double[]{r * Math.sin(a), -r * Math.cos(a)});
        }
        return new Outline(pts, false, List.of(0, pts.size() - 1));
    }

    private static void normalize(List<double[]> pts) {
        // Uses -MAX_VALUE because Double.MIN_VALUE is the smallest positive value, not the most
        // negative.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (double[] p : pts) {
            minX = Math.min(minX, p[0]);
            maxX = Math.max(maxX, p[0]);
            minY = Math.min(minY, p[1]);
            maxY = Math.max(maxY, p[1]);
        }
        double sx = maxX - minX, sy = maxY - minY;
        for (double[] p : pts) {
            // An axis with zero span collapses to 0 instead of dividing by zero. Example: x in
            // [-16, 16] maps 0 to 0 and 16 to 1.
            p[0] = sx == 0 ? 0 : (p[0] - minX) / sx * 2 - 1;
            p[1] = sy == 0 ? 0 : (p[1] - minY) / sy * 2 - 1;
        }
    }

    /**
     * One sample per half degree; the cuspStar anchors rely on this dividing by 4.
     */
    private static final int CURVE_RES = 720;
}
