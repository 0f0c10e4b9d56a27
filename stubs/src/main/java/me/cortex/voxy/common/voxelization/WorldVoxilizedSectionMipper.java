// Stand-in for me.cortex.voxy.common.voxelization.WorldVoxilizedSectionMipper: builds the mip
// levels of a voxelized section, each voxel from its 2x2x2 children.
package me.cortex.voxy.common.voxelization;

import me.cortex.voxy.common.world.other.Mapper;

public class WorldVoxilizedSectionMipper {
    /**
     * Fills levels 1..4 from level 0. A parent takes the topmost non-air child (so a map seen from
     * above keeps the surface), or the first child when all eight are air.
     */
    public static void mipSection(VoxelizedSection section, Mapper mapper) {
        long[] data = section.section;
        for (int lvl = 1; lvl <= 4; lvl++) {
            int edge = 16 >> lvl;
            for (int y = 0; y < edge; y++) {
                for (int z = 0; z < edge; z++) {
                    for (int x = 0; x < edge; x++) {
                        long pick = data[VoxelizedSection.index(lvl - 1, x * 2, y * 2, z * 2)];
                        search:
                        for (int dy = 1; dy >= 0; dy--) {
                            for (int dz = 0; dz < 2; dz++) {
                                for (int dx = 0; dx < 2; dx++) {
                                    long child = data[VoxelizedSection.index(lvl - 1, x * 2 + dx, y * 2 + dy, z * 2 + dz)];
                                    if (!Mapper.isAir(child)) {
                                        pick = child;
                                        break search;
                                    }
                                }
                            }
                        }
                        data[VoxelizedSection.index(lvl, x, y, z)] = pick;
                    }
                }
            }
        }
    }
}
