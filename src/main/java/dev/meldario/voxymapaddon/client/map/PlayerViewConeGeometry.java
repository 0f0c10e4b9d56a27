/*
 * Turns a yaw in degrees into horizontal direction components X = -sin and Z = cos, so yaw 0
 * points along +Z and yaw 90 along -X.
 */
package dev.meldario.voxymapaddon.client.map;

public final class PlayerViewConeGeometry {
    private PlayerViewConeGeometry() {}

    public static double directionX(double yawDegrees) {
        return -Math.sin(Math.toRadians(yawDegrees));
    }

    public static double directionZ(double yawDegrees) {
        return Math.cos(Math.toRadians(yawDegrees));
    }
}
