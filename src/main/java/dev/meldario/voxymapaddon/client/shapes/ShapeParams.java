package dev.meldario.voxymapaddon.client.shapes;

/**
 * Everything that determines a generated shape: which geometry, how big, where, which way it
 * faces, and how dense the waypoints are. A value object — change a field, get a new params,
 * and re-sample.
 *
 * @param centerX      world x centre
 * @param centerZ      world z centre
 * @param width        full extent along the local x axis, in blocks
 * @param height       full extent along the local z axis, in blocks
 * @param rotationDeg  rotation in degrees
 * @param densityMode  whether {@code count} or {@code spacing} drives the waypoint count
 * @param count        target waypoint count (used only in COUNT mode)
 * @param spacing      target gap between waypoints in blocks (used only in SPACING mode)
 */
public record ShapeParams(
        ShapeType type,
        int centerX,
        int centerZ,
        double width,
        double height,
        double rotationDeg,
        ShapeParams.DensityMode densityMode,
        int count,
        double spacing) {

    /**
     * COUNT makes count drive the number of waypoints; SPACING makes spacing drive it.
     */
    public enum DensityMode { COUNT, SPACING }

    /**
     * Each with-method copies every other component unchanged.
     */
    public ShapeParams withType(ShapeType t) {
        return new ShapeParams(t, centerX, centerZ, width, height, rotationDeg, densityMode, count, spacing);
    }

    public ShapeParams withCenter(int x, int z) {
        return new ShapeParams(type, x, z, width, height, rotationDeg, densityMode, count, spacing);
    }

    public ShapeParams withSize(double w, double h) {
        return new ShapeParams(type, centerX, centerZ, w, h, rotationDeg, densityMode, count, spacing);
    }

    public ShapeParams withRotation(double deg) {
        return new ShapeParams(type, centerX, centerZ, width, height, deg, densityMode, count, spacing);
    }

    /**
     * Count and spacing are both kept whatever the mode, so switching modes keeps the unused
     * value.
     */
    public ShapeParams withDensity(DensityMode mode, int count, double spacing) {
        return new ShapeParams(type, centerX, centerZ, width, height, rotationDeg, mode, count, spacing);
    }
}
