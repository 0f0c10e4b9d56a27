// Stand-in for net.minecraft.world.level.block.Blocks: the block kinds the mod and the generated world use, registered by id.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.stream.IntStream;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class Blocks {
    /** A liquid's level: 0 is a source block. */
    private static final Property<Integer> LIQUID_LEVEL = new Property<>("level", IntStream.range(0, 16).boxed().toList());

    public static final Block AIR = register("air", new AirBlock(Properties.of().shape(VoxelShape.EMPTY).noCollision()
            .noOcclusion().invisible().pushReaction(PushReaction.POPPED)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, liquid().mapColor(MapColor.WATER)));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, liquid().mapColor(MapColor.FIRE)
            .lightLevel(15)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().mapColor(MapColor.DIRT)
            .shape(VoxelShape.box(0, 0, 0, 16, 15, 16))));
    /**
     * One shape serves as both outline and collision here; Minecraft's cactus collision box stops
     * lower, at 15.
     */
    public static final Block CACTUS = register("cactus", new Block(Properties.of().mapColor(MapColor.PLANT)
            .shape(VoxelShape.box(1, 0, 1, 15, 16, 15)).noOcclusion().noSpawn().pushReaction(PushReaction.POPPED)));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Properties.of().mapColor(MapColor.NETHER)
            .lightLevel(3).noSpawn()));
    /**
     * Always lit here; Minecraft's campfires have a lit property and give no light when out.
     */
    public static final Block CAMPFIRE = register("campfire", new Block(Properties.of().mapColor(MapColor.PODZOL)
            .shape(VoxelShape.box(0, 0, 0, 16, 7, 16)).noOcclusion().lightLevel(15)));
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new Block(Properties.of().mapColor(MapColor.PODZOL)
            .shape(VoxelShape.box(0, 0, 0, 16, 7, 16)).noOcclusion().lightLevel(10)));
    /**
     * A fixed shape here; Minecraft's bush grows larger with age.
     */
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(plant().mapColor(MapColor.PLANT)
            .shape(VoxelShape.box(3, 0, 3, 13, 8, 13))));
    /**
     * Never solid here; Minecraft's powder snow holds up entities wearing leather boots.
     */
    public static final Block POWDER_SNOW = register("powder_snow", new Block(Properties.of().mapColor(MapColor.SNOW)
            .noCollision()));
    public static final Block FIRE = register("fire", new Block(plant().mapColor(MapColor.FIRE)
            .shape(VoxelShape.box(0, 0, 0, 16, 1, 16)).lightLevel(15)));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(plant().mapColor(MapColor.COLOR_LIGHT_BLUE)
            .shape(VoxelShape.box(0, 0, 0, 16, 1, 16)).lightLevel(10)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().invisible().noOcclusion().noSpawn()));
    public static final Block GLASS = register("glass", new TransparentBlock(Properties.of().noOcclusion().noSpawn()));
    /**
     * A fixed post here; Minecraft's pane grows arms towards neighbouring panes and walls.
     */
    public static final Block GLASS_PANE = register("glass_pane", new Block(Properties.of()
            .shape(VoxelShape.box(7, 0, 7, 9, 16, 9)).noOcclusion()));
    public static final Block SHORT_GRASS = register("short_grass", new Block(plant().mapColor(MapColor.PLANT)
            .shape(VoxelShape.box(2, 0, 2, 14, 13, 14))));
    public static final Block TORCH = register("torch", new Block(plant().shape(VoxelShape.box(6, 0, 6, 10, 10, 10))
            .lightLevel(14)));
    /**
     * Always lit here, unlike Minecraft's redstone torch, which has a lit property.
     */
    public static final Block REDSTONE_TORCH = register("redstone_torch", new Block(plant()
            .shape(VoxelShape.box(6, 0, 6, 10, 10, 10)).lightLevel(7)));
    public static final Block REDSTONE_WIRE = register("redstone_wire", new Block(plant()
            .shape(VoxelShape.box(0, 0, 0, 16, 1, 16))));
    // The generated world's blocks, and those the mod's self test fills with.
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.DIRT)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().mapColor(MapColor.GRASS)));
    public static final Block SAND = register("sand", new Block(Properties.of().mapColor(MapColor.SAND)));
    public static final Block SNOW_BLOCK = register("snow_block", new Block(Properties.of().mapColor(MapColor.SNOW)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().mapColor(MapColor.STONE)));
    /**
     * No axis property here, unlike Minecraft's logs.
     */
    public static final Block OAK_LOG = register("oak_log", new Block(Properties.of().mapColor(MapColor.WOOD)
            .tags(BlockTags.LOGS)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().mapColor(MapColor.PLANT)
            .noOcclusion().noSpawn().lightDampening(1).tags(BlockTags.LEAVES)));
    public static final Block NETHERRACK = register("netherrack", new Block(Properties.of().mapColor(MapColor.NETHER)));
    public static final Block END_STONE = register("end_stone", new Block(Properties.of().mapColor(MapColor.SAND)));
    public static final Block GOLD_BLOCK = register("gold_block", new Block(Properties.of().mapColor(MapColor.GOLD)));
    public static final Block RED_WOOL = register("red_wool", new Block(Properties.of().mapColor(MapColor.COLOR_RED)));

    private Blocks() {
    }

    /** Small things without collision that break off when pushed. */
    private static Properties plant() {
        return Properties.of().noCollision().noOcclusion().pushReaction(PushReaction.POPPED);
    }

    private static Properties liquid() {
        return Properties.of().shape(VoxelShape.EMPTY).noCollision().noOcclusion().invisible().noSpawn()
                .lightDampening(1).pushReaction(PushReaction.POPPED).property(LIQUID_LEVEL);
    }

    private static Block register(String name, Block block) {
        BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace(name), block);
        return block;
    }
}
