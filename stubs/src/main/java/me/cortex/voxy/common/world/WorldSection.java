// Stand-in for me.cortex.voxy.common.world.WorldSection: one stored 32x32x32 LOD section (packed
// voxels, index (y << 10) | (z << 5) | x), handed out with a reference count.
package me.cortex.voxy.common.world;

public class WorldSection {
    public static final int SIZE = 32;

    public final int lvl;
    public final int x;
    public final int y;
    public final int z;
    final long[] data = new long[SIZE * SIZE * SIZE];
    private int refs;

    WorldSection(int lvl, int x, int y, int z) {
        this.lvl = lvl;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static int getIndex(int x, int y, int z) {
        return (y << 10) | (z << 5) | x;
    }

    /** The live voxel array; valid until {@link #release()}. */
    public long[] _unsafeGetRawDataArray() {
        return data;
    }

    public long[] copyData() {
        return data.clone();
    }

    synchronized void acquire() {
        refs++;
    }

    public synchronized void release() {
        if (refs <= 0) {
            throw new IllegalStateException("section released more often than acquired");
        }
        refs--;
    }
}
