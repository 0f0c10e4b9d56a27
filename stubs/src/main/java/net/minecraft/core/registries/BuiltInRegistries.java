// Stand-in for net.minecraft.core.registries.BuiltInRegistries: the game's fixed registries (blocks).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /** Unknown names read as air. */
    public static final Registry<Block> BLOCK = new Registry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air"));

    static {
        // The blocks register themselves when Blocks loads.
        Object loaded = Blocks.AIR;
    }

    private BuiltInRegistries() {
    }
}
