package dev.meldario.voxymapaddon.client.map;

import com.mojang.blaze3d.platform.NativeImage;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * Radar faces of mobs, one per entity type: the head quads of the type's model (HeadGeometry)
 * rasterised with its texture (HeadIconComposer). The icon texture is twice the face's width: the
 * face, then to its right a white silhouette that MinimapRenderer.drawMobHead tints as the outline.
 */
public final class MobHeadIcons {
    // client thread only; an empty entry is a type without a usable face
    private static final Map<EntityType<?>, Optional<Face>> FACES = new HashMap<>();

    private MobHeadIcons() {
    }

    public record Face(Identifier icon, int width, int height) {
    }

    /** The face of the entity's type, built on first use; null when the type has none. */
    static Face of(Minecraft minecraft, Entity entity) {
        return FACES.computeIfAbsent(entity.getType(), type -> Optional.ofNullable(build(minecraft, entity)))
                .orElse(null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Face build(Minecraft minecraft, Entity entity) {
        // Only living renderers have a model with a head.
        if (!(minecraft.getEntityRenderDispatcher().getRenderer(entity) instanceof LivingEntityRenderer renderer)) {
            return null;
        }
        Identifier texture = null;
        try {
            texture = renderer.getTextureLocation((LivingEntityRenderState) renderer.createRenderState(entity, 1.0F));
            List<HeadIconComposer.Quad> quads = HeadGeometry.capture(renderer.getModel());
            Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
            if (quads.isEmpty() || resource.isEmpty()) {
                return null;
            }
            HeadIconComposer.Icon icon;
            try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
                int width = image.getWidth();
                int height = image.getHeight();
                int[] texels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // getPixel gives ABGR; the composer takes ARGB.
                        texels[y * width + x] = MinimapRenderer.argbToAbgr(image.getPixel(x, y));
                    }
                }
                icon = HeadIconComposer.compose(quads, width, height, texels);
            }
            return icon == null ? null : register(minecraft, icon, texture);
        } catch (IOException | RuntimeException e) {
            // A type that fails keeps its dot; the empty entry stops retries.
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not build the radar face of {} from {}",
                    entity.getType(), texture, e);
            return null;
        }
    }

    private static Face register(Minecraft minecraft, HeadIconComposer.Icon icon, Identifier texture) {
        int width = icon.width();
        int[] atlas = atlas(icon);
        NativeImage image = new NativeImage(width * 2, icon.height(), true);
        for (int y = 0; y < icon.height(); y++) {
            for (int x = 0; x < width * 2; x++) {
                image.setPixelABGR(x, y, MinimapRenderer.argbToAbgr(atlas[y * width * 2 + x]));
            }
        }
        DynamicTexture dynamic = new DynamicTexture(() -> "VoxyMap mob head " + texture, image);
        dynamic.upload();
        Identifier id = Identifier.fromNamespaceAndPath("voxymapaddon", "mob_head/" + FACES.size());
        minecraft.getTextureManager().register(id, dynamic);
        return new Face(id, width, icon.height());
    }

    /** ARGB rows of 2 × width: the face, then white wherever the face is not transparent. */
    static int[] atlas(HeadIconComposer.Icon icon) {
        int width = icon.width();
        int[] out = new int[width * 2 * icon.height()];
        for (int y = 0; y < icon.height(); y++) {
            for (int x = 0; x < width; x++) {
                int argb = icon.argb()[y * width + x];
                out[y * width * 2 + x] = argb;
                out[y * width * 2 + width + x] = (argb >>> 24) == 0 ? 0 : 0xFFFFFFFF;
            }
        }
        return out;
    }
}
