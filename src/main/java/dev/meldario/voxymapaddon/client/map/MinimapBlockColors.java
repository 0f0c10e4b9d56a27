package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.mixin.SpriteContentsAccessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Minimap colours sampled from what each block state's model actually shows, once per
 * block state, tinted per column where the model is tinted. Where the answer is "air or
 * nothing", the caller keeps the map's own colour.
 */
final class MinimapBlockColors {
    /** Darkens the biome's water colour. */
    private static final double WATER_BRIGHTNESS = 0.78;
    /** A fixed seed: some models are stochastic. */
    private static final long MODEL_SEED = 42;

    /** Keyed by state alone: a new model set clears the cache by instance. */
    private static final Map<BlockState, Sample> SAMPLES = new ConcurrentHashMap<>();
    private static volatile BlockStateModelSet sampledModels;
    private static volatile boolean disabled;

    private MinimapBlockColors() {
    }

    /**
     * @return the block's colour at this column, or 0 for "keep the map's own".
     */
    static int blockColor(Level level, BlockState state, BlockPos pos) {
        if (disabled) {
            return 0;
        }
        try {
            Sample sample = sample(state);
            if (sample.argb() == 0) {
                return 0;
            }
            if (sample.tintIndex() >= 0 && level instanceof BlockAndTintGetter tintGetter) {
                // No tint source for this index: keep the sampled colour untinted.
                BlockTintSource source = Minecraft.getInstance().getBlockColors().getTintSource(state, sample.tintIndex());
                return source == null ? sample.argb() : MapColorMath.multiply(sample.argb(), source.colorInWorld(state, tintGetter, pos));
            }
            return sample.argb();
        } catch (LinkageError | RuntimeException e) {
            disable(e);
            return 0;
        }
    }

    /** @return water at this column, or 0 when there is no biome to ask. */
    static int waterColor(Level level, BlockPos pos) {
        if (disabled || !(level instanceof BlockAndTintGetter tintGetter)) {
            return 0;
        }
        try {
            return MapColorMath.scale(0xFF00_0000 | BiomeColors.getAverageWaterColor(tintGetter, pos), WATER_BRIGHTNESS);
        } catch (LinkageError | RuntimeException e) {
            disable(e);
            return 0;
        }
    }

    /**
     * The model set, or {@code null} while it isn't available: the next scan asks again.
     */
    static BlockStateModelSet loadedModels(Minecraft minecraft) {
        try {
            return minecraft.getModelManager().getBlockStateModelSet();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static Sample sample(BlockState state) {
        BlockStateModelSet models = loadedModels(Minecraft.getInstance());
        if (models == null) {
            return Sample.NONE;
        }
        if (models != sampledModels) {
            SAMPLES.clear();
            sampledModels = models;
        }
        Sample cached = SAMPLES.get(state);
        if (cached != null) {
            return cached;
        }
        Sample sampled = sampleModel(models.get(state));
        SAMPLES.put(state, sampled); // NONE included
        return sampled;
    }

    private static Sample sampleModel(BlockStateModel model) {
        if (model == null) {
            return Sample.NONE;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        model.collectParts(RandomSource.create(MODEL_SEED), parts);
        BakedQuad quad = topQuad(parts);
        if (quad != null) {
            int argb = averageOf(quad.materialInfo().sprite());
            if (argb != 0) {
                return new Sample(argb, quad.materialInfo().isTinted() ? quad.materialInfo().tintIndex() : -1);
            }
        }
        // No usable top face: the particle texture stands in for the block.
        int particle = averageOf(model.particleMaterial().sprite());
        return particle == 0 ? Sample.NONE : new Sample(particle, -1);
    }

    private static BakedQuad topQuad(List<BlockStateModelPart> parts) {
        // Exactly a top face first.
        for (BlockStateModelPart part : parts) {
            var up = part.getQuads(Direction.UP);
            if (!up.isEmpty()) {
                return up.getFirst();
            }
        }
        // Otherwise an unculled face pointing up, else the first unculled face at all.
        BakedQuad fallback = null;
        for (BlockStateModelPart part : parts) {
            for (BakedQuad quad : part.getQuads(null)) {
                if (quad.direction() == Direction.UP) {
                    return quad;
                }
                if (fallback == null) {
                    fallback = quad;
                }
            }
        }
        return fallback;
    }

    private static int averageOf(TextureAtlasSprite sprite) {
        if (sprite == null) {
            return 0;
        }
        // Read under the sprite lock so the image isn't changed mid-read.
        SpriteReadLock.LOCK.readLock().lock();
        try {
            SpriteContents contents = sprite.contents();
            NativeImage image = ((SpriteContentsAccessor) contents).getVoxymapOriginalImage();
            if (image == null) {
                return 0;
            }
            int width = Math.min(contents.width(), image.getWidth());
            int height = Math.min(contents.height(), image.getHeight());
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = image.getPixel(x, y); // ABGR
                }
            }
            return MapColorMath.averageArgb(pixels);
        } finally {
            SpriteReadLock.LOCK.readLock().unlock();
        }
    }

    private static void disable(Throwable cause) {
        if (!disabled) {
            disabled = true;
            VoxyMapClient.LOGGER.warn("[VoxyMap] Texture colours for the minimap are unavailable, using map colours", cause);
        }
    }

    /** What one model shows: 0 argb marks "nothing sampled" / "keep the map's". */
    private record Sample(int argb, int tintIndex) {
        static final Sample NONE = new Sample(0, -1);
    }
}
