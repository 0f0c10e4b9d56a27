// Stand-in for me.cortex.voxy.common.world.WorldUpdater: writes a voxelized chunk section (or a
// chunk's column of sections) into a world's LOD sections, every level.
package me.cortex.voxy.common.world;

import me.cortex.voxy.common.voxelization.VoxelizedSection;
import me.cortex.voxy.common.voxelization.WorldConversionFactory;
import me.cortex.voxy.common.voxelization.WorldVoxilizedSectionMipper;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class WorldUpdater {
    /**
     * Voxelizes, mips and inserts every section of the chunk. An all-air section is skipped where
     * nothing is stored yet, so the sky takes no room; over stored terrain it clears it.
     */
    public static void insertChunk(WorldEngine engine, LevelChunk chunk) {
        VoxelizedSection voxels = VoxelizedSection.createEmpty();
        LevelChunkSection[] sections = chunk.getSections();
        int x = chunk.getPos().x();
        int z = chunk.getPos().z();
        for (int i = 0; i < sections.length; i++) {
            int y = chunk.getMinSectionY() + i;
            if (sections[i].hasOnlyAir()) {
                WorldSection stored = engine.acquireIfExists(0, x >> 1, y >> 1, z >> 1);
                if (stored == null) continue;
                stored.release();
            }
            WorldConversionFactory.convert(voxels.setPosition(x, y, z), engine.getMapper(), sections[i]);
            WorldVoxilizedSectionMipper.mipSection(voxels, engine.getMapper());
            insertUpdate(engine, voxels);
        }
    }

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
