// Stand-in for me.cortex.voxy.common.world.WorldUpdater: writes a voxelized chunk section into a
// world's LOD sections, every level.
package me.cortex.voxy.common.world;

import me.cortex.voxy.common.voxelization.VoxelizedSection;

public class WorldUpdater {
    /**
     * Level {@code l} of the chunk section (edge 16 >> l) goes into the level-l world section that
     * holds it; a level-l world section spans 2 << l chunk sections per axis.
     */
    public static void insertUpdate(WorldEngine engine, VoxelizedSection section) {
        for (int lvl = 0; lvl <= 4; lvl++) {
            int edge = 16 >> lvl;
            int span = 2 << lvl;
            WorldSection target = engine.acquire(lvl,
                    Math.floorDiv(section.x, span), Math.floorDiv(section.y, span), Math.floorDiv(section.z, span));
            try {
                int ox = Math.floorMod(section.x, span) * edge;
                int oy = Math.floorMod(section.y, span) * edge;
                int oz = Math.floorMod(section.z, span) * edge;
                long[] out = target.data;
                for (int y = 0; y < edge; y++) {
                    for (int z = 0; z < edge; z++) {
                        for (int x = 0; x < edge; x++) {
                            out[WorldSection.getIndex(ox + x, oy + y, oz + z)] = section.get(lvl, x, y, z);
                        }
                    }
                }
            } finally {
                target.release();
            }
        }
    }
}
