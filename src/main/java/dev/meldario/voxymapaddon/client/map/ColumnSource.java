package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Read-only access to blocks, light and surface heights of a map cell.
 */
public interface ColumnSource
{
	/** Whether the column has data. */
	boolean has(int x, int z);

	BlockState state(int x, int y, int z);

	/** Surface height of the column. */
	int surface(int x, int z);

	int sectionHeight();

	int blockLight(int x, int y, int z);

	int skyLight(int x, int y, int z);

	/** Vertical bounds of the source. */
	int minY();

	int maxY();

	/** Block coordinate of the cell's origin. */
	int baseX();

	/**
	 * With baseX, the origin the default worldX and worldZ add local offsets to; baseX 32 and
	 * local x 5 give world x 37.
	 */
	int baseZ();

	/** World x of a local column. */
	default int worldX(int lx) { return baseX() + lx; }

	/** World z of a local column. */
	default int worldZ(int lz) { return baseZ() + lz; }

	/** Tint lookups for the column. */
	BlockAndTintGetter tint(int x, int z);
}
