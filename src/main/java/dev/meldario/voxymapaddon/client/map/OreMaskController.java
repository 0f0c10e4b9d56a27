/*
 * Scans Voxy's block-state ids on each client tick and marks the model id of every vanilla ore
 * block in OreMaskTexture. tick checks for a level, the OpenGL backend and a live WorldEngine. It
 * holds a reference on that engine while classifyBlocks runs and releases it in a finally block.
 * Some state persists between ticks: the last world and model factory, a per-id classified flag, a
 * per-id count of ticks spent without a model, and the lowest id not yet classified. All of it is
 * discarded, and the texture cleared, when the world or the factory changes. The model service is
 * read through a private VoxyRenderSystem field that is resolved by reflection once, at class
 * load.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.lang.reflect.Field;
import java.util.Arrays;

import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.client.core.VoxyRenderSystem;
import me.cortex.voxy.client.core.model.ModelBakerySubsystem;
import me.cortex.voxy.client.core.model.ModelFactory;
import me.cortex.voxy.common.world.WorldEngine;
import me.cortex.voxy.common.world.other.Mapper;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class OreMaskController {

    /**
     * Resolved once at class load, and null when the field cannot be found, which makes tick
     * return at once.
     */
    private static final Field MODEL_SERVICE_FIELD = resolveModelServiceField();
    /**
     * Set by the first failed reflective read. From then on isSupported reports false; tick still
     * attempts the read, but only that first failure is logged.
     */
    private static boolean accessFailureLogged;

    private static WorldIdentifier lastWorldId;
    private static ModelFactory lastModelFactory;
    /**
     * classified and unbakedTicks are indexed by Voxy block id and grown to the mapper's
     * block-state count; firstUnclassified is the lowest id whose flag is still false, so ids
     * below it are never rescanned.
     */
    private static boolean[] classified = new boolean[0];
    private static short[] unbakedTicks = new short[0];
    private static int firstUnclassified;

    /**
     * The number of ticks an id may go without a baked model before it is abandoned: 20 ticks per
     * second times 60, so 1200 ticks.
     */
    private static final int GIVE_UP_AFTER_TICKS = 20 * 60;

    private OreMaskController() {}

    public static boolean isSupported() {
        return MODEL_SERVICE_FIELD != null && !accessFailureLogged;
    }

    /**
     * Clearing both makes the next classifyBlocks see a changed world and factory, so it rebuilds
     * its tracking and clears the texture.
     */
    static void forgetModels() {
        lastModelFactory = null;
        lastWorldId = null;
    }

    public static void tick(Minecraft minecraft) {
        if (minecraft == null || minecraft.level == null) return;
        if (MODEL_SERVICE_FIELD == null || !GraphicsBackend.openGl()) return;
        WorldIdentifier worldId = WorldIdentifier.of(minecraft.level);
        if (worldId == null) return;
        WorldEngine engine = liveEngine(worldId);
        // holdRef must succeed before the engine is touched, and the finally drops exactly the
        // reference taken here, even if classification throws.
        if (engine == null || !VoxySectionBridge.holdRef(engine)) return;
        try {
            classifyBlocks(minecraft, worldId, engine);
        } finally {
            VoxySectionBridge.dropRef(engine);
        }
    }

    private static void classifyBlocks(Minecraft minecraft, WorldIdentifier worldId, WorldEngine engine) {
        Mapper mapper = engine.getMapper();
        VoxyRenderSystem renderSystem = IVoxyRenderSystemHolder.getNullable();
        if (renderSystem == null) return;
        ModelBakerySubsystem modelService = modelService(renderSystem);
        if (modelService == null) return;
        ModelFactory factory = modelService.factory;

        // When either the world or the factory differs, every flag and counter restarts from id 0
        // and the mask texture is cleared, so ids are marked again against the current factory.
        if (!worldId.equals(lastWorldId) || factory != lastModelFactory) {
            lastWorldId = worldId;
            lastModelFactory = factory;
            classified = new boolean[0];
            unbakedTicks = new short[0];
            firstUnclassified = 0;
            OreMaskTexture.reset();
        }

        int knownCount = mapper.getBlockStateCount();
        // Once every known id is classified, the scan and the registry lookup are skipped until
        // the mapper reports more block states.
        if (firstUnclassified >= knownCount) return;
        // Arrays.copyOf keeps existing flags and counts and pads new ids with false and 0; the
        // arrays never shrink.
        if (knownCount > classified.length) {
            classified = Arrays.copyOf(classified, knownCount);
            unbakedTicks = Arrays.copyOf(unbakedTicks, knownCount);
        }

        Registry<Block> blockRegistry = minecraft.level.registryAccess().lookupOrThrow(Registries.BLOCK);
        while (firstUnclassified < knownCount && classified[firstUnclassified]) firstUnclassified++;
        for (int id = firstUnclassified; id < knownCount; id++) {
            if (classified[id]) {
                // firstUnclassified advances only while the classified prefix stays contiguous;
                // ids finished past a pending one are skipped on later ticks by this check.
                if (id == firstUnclassified) firstUnclassified++;
                continue;
            }
            // An id whose model is not baked yet is retried on the next tick. On its 1201st
            // unbaked tick the count exceeds 1200, and the id is marked classified without ever
            // being checked, so it is never marked as ore.
            if (!factory.hasModelForBlockId(id)) {
                if (++unbakedTicks[id] > GIVE_UP_AFTER_TICKS) {
                    classified[id] = true;
                    if (id == firstUnclassified) firstUnclassified++;
                }
                continue;
            }
            BlockState state = mapper.getBlockStateFromBlockId(id);
            if (state != null && isOre(blockRegistry, state)) {
                // The texture is indexed by the factory's model id, not by the Voxy block id.
                OreMaskTexture.markOre(factory.getModelId(id));
            }
            classified[id] = true;
            if (id == firstUnclassified) firstUnclassified++;
        }
        while (firstUnclassified < knownCount && classified[firstUnclassified]) firstUnclassified++;
    }

    /**
     * Matches only blocks in the minecraft namespace whose key ends in "_ore", plus
     * ancient_debris. For example, "minecraft:deepslate_iron_ore" matches, while "other:tin_ore"
     * does not.
     */
    private static boolean isOre(Registry<Block> blockRegistry, BlockState state) {
        Identifier key = blockRegistry.getKey(state.getBlock());
        if (key == null) return false;
        String id = key.toString();
        return id.startsWith("minecraft:")
                && (id.endsWith("_ore") || id.equals("minecraft:ancient_debris"));
    }

    private static WorldEngine liveEngine(WorldIdentifier worldId) {
        VoxyInstance instance = VoxyCommon.getInstance();
        return instance == null ? null : instance.getNullable(worldId);
    }

    /**
     * Any runtime or access failure is logged once and returns null, which makes classifyBlocks
     * return for that tick.
     */
    private static ModelBakerySubsystem modelService(VoxyRenderSystem renderSystem) {
        try {
            return (ModelBakerySubsystem) MODEL_SERVICE_FIELD.get(renderSystem);
        } catch (RuntimeException | IllegalAccessException e) {
            if (!accessFailureLogged) {
                accessFailureLogged = true;
                VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read Voxy's model service; ore masking is disabled.", e);
            }
            return null;
        }
    }

    /**
     * A missing field or refused access produces null and an info log instead of failing class
     * initialisation.
     */
    private static Field resolveModelServiceField() {
        try {
            Field field = VoxyRenderSystem.class.getDeclaredField("modelService");
            field.setAccessible(true);
            return field;
        } catch (RuntimeException | NoSuchFieldException e) {
            VoxyMapClient.LOGGER.info("[VoxyMap] Voxy's render system layout changed; ore masking is disabled.", e);
            return null;
        }
    }
}
