/*
 * Walks a ray through a grid of unit cells in the order the ray crosses cell faces and asks the
 * caller's Occupancy test at each cell. It returns the first occupied cell with the exact point
 * where the ray entered it and the face it entered through. It returns null for a zero, NaN or
 * infinite direction, a non-positive maxDistance, or when it passes maxDistance or MAX_STEPS cells
 * first. The direction is normalized, so distances are measured in blocks.
 */
package dev.meldario.voxymapaddon.client.map;

import net.minecraft.core.Direction;

/** Deterministic DDA traversal for targeting the Voxy voxel grid. */
final class VoxelRayPicker {
    /**
     * Upper bound on the cells visited, whatever maxDistance is.
     */
    private static final int MAX_STEPS = 131_072;

    private VoxelRayPicker() {}

    static Hit pick(double originX, double originY, double originZ,
                    double directionX, double directionY, double directionZ,
                    double maxDistance, Occupancy occupancy) {
        double length = Math.sqrt(directionX * directionX + directionY * directionY
                + directionZ * directionZ);
        // !(length > 0.0) also rejects NaN, which fails every comparison.
        if (!(length > 0.0) || !Double.isFinite(length) || maxDistance <= 0.0) return null;
        directionX /= length;
        directionY /= length;
        directionZ /= length;

        int x = floor(originX);
        int y = floor(originY);
        int z = floor(originZ);
        int stepX = sign(directionX);
        int stepY = sign(directionY);
        int stepZ = sign(directionZ);
        // Ray distance needed to cross one whole cell along that axis; a normalized x component of
        // 0.5 gives 2.0.
        double deltaX = stepX == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionX);
        double deltaY = stepY == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionY);
        double deltaZ = stepZ == 0 ? Double.POSITIVE_INFINITY : Math.abs(1.0 / directionZ);
        // Distance to the first boundary on each axis; originX 3.25 moving +x with component 0.5
        // gives (4 - 3.25) / 0.5 = 1.5.
        double nextX = firstBoundary(originX, x, directionX, stepX);
        double nextY = firstBoundary(originY, y, directionY, stepY);
        double nextZ = firstBoundary(originZ, z, directionZ, stepZ);
        double distance = 0.0;
        // Stays null if the origin cell itself is occupied.
        Direction enteredThrough = null;

        // Distance is checked before a cell is tested, so a cell entered beyond maxDistance is
        // never reported.
        for (int steps = 0; steps < MAX_STEPS && distance <= maxDistance; steps++) {
            // The hit point uses the distance at which the cell was entered, so it lies on the
            // entered face, or at the origin for the first cell.
            if (occupancy.isOccupied(x, y, z)) {
                return new Hit(originX + directionX * distance,
                        originY + directionY * distance,
                        originZ + directionZ * distance,
                        x, y, z, enteredThrough);
            }
            // Ties go to x, then y, then z, so diagonal crossings always step in the same order.
            if (nextX <= nextY && nextX <= nextZ) {
                distance = nextX;
                nextX += deltaX;
                x += stepX;
                // Stepping +x enters the new cell through its low-x face, which is WEST; the y and
                // z branches map the same way to DOWN/UP and NORTH/SOUTH.
                enteredThrough = stepX > 0 ? Direction.WEST : Direction.EAST;
            } else if (nextY <= nextZ) {
                distance = nextY;
                nextY += deltaY;
                y += stepY;
                enteredThrough = stepY > 0 ? Direction.DOWN : Direction.UP;
            } else {
                distance = nextZ;
                nextZ += deltaZ;
                z += stepZ;
                enteredThrough = stepZ > 0 ? Direction.NORTH : Direction.SOUTH;
            }
        }
        return null;
    }

    private static double firstBoundary(double origin, int cell, double direction, int step) {
        if (step == 0) return Double.POSITIVE_INFINITY;
        // Moving forward, the next boundary is the cell's upper edge; moving backward, it is the
        // cell's own lower edge.
        double boundary = step > 0 ? cell + 1.0 : cell;
        return (boundary - origin) / direction;
    }

    private static int floor(double value) {
        // The cast truncates toward zero, so -0.5 gives 0, and the comparison then corrects it to
        // -1.
        int integer = (int) value;
        return value < integer ? integer - 1 : integer;
    }

    private static int sign(double value) {
        return value > 0.0 ? 1 : value < 0.0 ? -1 : 0;
    }

    /**
     * x, y and z are the exact entry point, the block fields are the cell, and face is null when
     * the hit is in the origin cell.
     */
    record Hit(double x, double y, double z, int blockX, int blockY, int blockZ,
               Direction face) {}

    @FunctionalInterface
    interface Occupancy {
        boolean isOccupied(int x, int y, int z);
    }
}
