package dev.meldario.voxymapaddon.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Skin-derived colours for players: a vibrant accent for the head disc, and a much darker
 * tone of the same hue for marker outlines. Cached per uuid. Players without a usable skin
 * fall back to a stable name-hashed colour.
 */
public final class PlayerHeadPalette {
    /**
     * Entries for a uuid are always written to both caches together, so a cached accent always has
     * a matching cached outline.
     */
    private static final Map<UUID, Integer> ACCENT_CACHE = new ConcurrentHashMap<>();
    private static final Map<UUID, Integer> OUTLINE_CACHE = new ConcurrentHashMap<>();

    private PlayerHeadPalette() {
    }

    /**
     * The next lookup re-reads skins for every player.
     */
    public static void clear() {
        ACCENT_CACHE.clear();
        OUTLINE_CACHE.clear();
    }

    /** Opaque vibrant accent RGB for the head disc background. */
    public static int playerAccent(Minecraft mc, UUID uuid, String name, boolean self) {
        // A null uuid gets the name colour and is never cached.
        if (uuid == null) {
            return fallbackColor(name, self);
        }
        Integer cached = ACCENT_CACHE.get(uuid);
        if (cached != null) {
            return cached;
        }
        int accent = extractBodyColor(mc, uuid);
        // The face colour is only used when the body yields nothing. Both extractors return opaque
        // colours, so 0 only ever means a miss.
        if (accent == 0) {
            accent = extractSkinColor(mc, uuid);
        }
        if (accent != 0) {
            ACCENT_CACHE.put(uuid, accent);
            OUTLINE_CACHE.put(uuid, computeOutline(accent));
            return accent;
        }
        int hashed = fallbackColor(name, self);
        // The hashed colour is cached only once the skin has resolved, so a skin that loads later
        // can still replace it.
        if (PlayerHeadIcon.resolveSkinTexture(mc, uuid) == null) {
            return hashed; // skin not resolved yet: don't cache, retry later
        }
        ACCENT_CACHE.put(uuid, hashed);
        OUTLINE_CACHE.put(uuid, computeOutline(hashed));
        return hashed;
    }

    /**
     * Full-opacity RGB (0xFFrrggbb) for the head ring, derived from the same accent as the
     * background.
     */
    public static int playerHeadOutline(Minecraft mc, UUID uuid, String name, boolean self) {
        // Forces full alpha whatever the accent's alpha is.
        return 0xFF000000 | (playerAccent(mc, uuid, name, self) & 0xFFFFFF);
    }

    /**
     * Outline colour as ARGB for marker outlines: a much darker tone of the accent's hue.
     */
    public static int playerOutline(Minecraft mc, UUID uuid, String name, boolean self) {
        if (uuid != null) {
            Integer cached = OUTLINE_CACHE.get(uuid);
            if (cached != null) {
                return cached;
            }
        }
        // Force resolution through the accent cache.
        int accent = playerAccent(mc, uuid, name, self);
        // If the accent was not cached (skin not resolved yet), compute an outline for it
        // without caching; later calls will retry the skin.
        Integer cached = uuid == null ? null : OUTLINE_CACHE.get(uuid);
        return cached != null ? cached : computeOutline(accent);
    }

    /**
     * Dominant body colour (body and limbs only, the head is excluded), boosted to a vivid
     * accent. 0 on miss. 64×64 skins only.
     */
    private static int extractBodyColor(Minecraft mc, UUID uuid) {
        if (mc == null) {
            return 0;
        }
        Identifier skin = PlayerHeadIcon.resolveSkinTexture(mc, uuid);
        if (skin == null) {
            return 0;
        }
        AbstractTexture tex = mc.getTextureManager().getTexture(skin);
        if (!(tex instanceof DynamicTexture dyn)) {
            return 0;
        }
        NativeImage img = dyn.getPixels();
        // Body regions reach y = 64, so skins shorter than 64px are rejected.
        if (img == null || img.getWidth() < 64 || img.getHeight() < 64) {
            return 0;
        }
        // Front faces of body, arms and legs, base and overlay layers (x0, y0, x1, y1).
        // Pixels vote into HSB hue buckets, weighted by saturation; dark and grey pixels stay
        // out of the ballot, and a minimum mass keeps a few stray pixels from deciding.
        int[][] regions = {
                {20, 20, 28, 32}, {20, 36, 28, 48},   // torso
                {44, 20, 48, 32}, {44, 36, 48, 48},   // right arm
                {36, 52, 40, 64}, {52, 52, 56, 64},   // left arm
                {4, 20, 8, 32}, {4, 36, 8, 48},       // right leg
                {20, 52, 24, 64}, {4, 52, 8, 64}      // left leg
        };
        final int buckets = 12;
        double[] weight = new double[buckets];
        double[] sr = new double[buckets];
        double[] sg = new double[buckets];
        double[] sb = new double[buckets];
        for (int[] region : regions) {
            for (int y = region[1]; y < region[3]; y++) {
                for (int x = region[0]; x < region[2]; x++) {
                    int px = img.getPixel(x, y);
                    // Mostly transparent pixels are skipped.
                    if (((px >> 24) & 0xFF) < 48) {
                        continue;
                    }
                    // Pixels are read with red in the low byte and blue in bits 16–23, the reverse
                    // of the ARGB ints this class returns.
                    int r = px & 0xFF;
                    int g = (px >> 8) & 0xFF;
                    int b = (px >> 16) & 0xFF;
                    float[] hsb = rgbToHsb(r, g, b);
                    float brightness = hsb[2];
                    if (brightness < 0.18f || hsb[1] < 0.18f) {
                        continue; // black, grey and near-white carry no hue
                    }
                    // Twelve buckets of 30° each. The clamp keeps a hue of exactly 1.0 in the last
                    // bucket.
                    int bucket = Math.min(buckets - 1, (int) (hsb[0] * buckets));
                    // Saturated pixels count more, so muted tones don't beat a vivid hue.
                    double mass = 0.5 + hsb[1] * 2.0;
                    weight[bucket] += mass;
                    sr[bucket] += r * mass;
                    sg[bucket] += g * mass;
                    sb[bucket] += b * mass;
                }
            }
        }
        int best = -1;
        for (int i = 0; i < buckets; i++) {
            // A bucket needs at least 6 mass to count. On a tie the lower hue bucket wins.
            if (weight[i] >= 6 && (best < 0 || weight[i] > weight[best])) {
                best = i;
            }
        }
        if (best < 0) {
            return 0;
        }
        // Uses the average colour of the winning bucket rather than the bucket's centre hue.
        float[] hsb = rgbToHsb(
                (int) (sr[best] / weight[best]),
                (int) (sg[best] / weight[best]),
                (int) (sb[best] / weight[best]));
        // Boost to a vivid accent with a minimum saturation and brightness.
        return hsbToRgb(hsb[0], Math.max(0.45f, hsb[1]), Math.max(0.72f, hsb[2]));
    }

    /** Weighted average face colour as RGB, preferring the hat layer. 0 if not available. */
    private static int extractSkinColor(Minecraft mc, UUID uuid) {
        if (mc == null) {
            return 0;
        }
        Identifier skin = PlayerHeadIcon.resolveSkinTexture(mc, uuid);
        if (skin == null) {
            return 0;
        }
        AbstractTexture tex = mc.getTextureManager().getTexture(skin);
        if (!(tex instanceof DynamicTexture dyn)) {
            return 0;
        }
        NativeImage img = dyn.getPixels();
        // Only the 8×8 face at (8, 8) is required. The hat is bounds-checked separately.
        if (img == null || img.getWidth() < 16 || img.getHeight() < 16) {
            return 0;
        }
        // Average opaque face pixels (hat layer where present), weighting saturated pixels
        // and hat pixels higher.
        double totalWeight = 0;
        double sumR = 0, sumG = 0, sumB = 0;
        for (int y = 8; y < 16; y++) {
            for (int x = 8; x < 16; x++) {
                // The hat-layer pixel sits 32px to the right of the face pixel.
                int hatX = x + 32;
                int hatPx = 0;
                boolean hasHat = false;
                if (hatX < img.getWidth() && y < img.getHeight()) {
                    int candidate = img.getPixel(hatX, y);
                    // A hat pixel must be more opaque than 48 to replace the face pixel. The
                    // chosen pixel is dropped below 32.
                    if (((candidate >> 24) & 0xFF) > 48) {
                        hatPx = candidate;
                        hasHat = true;
                    }
                }
                int px = hasHat ? hatPx : img.getPixel(x, y);
                if (((px >> 24) & 0xFF) < 32) {
                    continue;
                }
                int r = px & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = (px >> 16) & 0xFF;
                float[] hsb = rgbToHsb(r, g, b);
                float saturation = hsb[1];
                float brightness = hsb[2];
                // Skip near-black pixels, keep everything else.
                if (brightness < 0.12f) {
                    continue;
                }
                // For example, a hat pixel with saturation 0.4 weighs 1 + 1.4 + 1.5 = 3.9.
                float weight = 1.0f + saturation * 3.5f + (hasHat ? 1.5f : 0f);
                sumR += r * weight;
                sumG += g * weight;
                sumB += b * weight;
                totalWeight += weight;
            }
        }
        // Every counted pixel weighs at least 1, so this means no pixel was counted.
        if (totalWeight < 1) {
            return 0;
        }
        int avgR = (int) Math.round(sumR / totalWeight);
        int avgG = (int) Math.round(sumG / totalWeight);
        int avgB = (int) Math.round(sumB / totalWeight);
        // Boost saturation modestly so the accent reads as actual color, not pastel.
        float[] hsb = rgbToHsb(avgR, avgG, avgB);
        // For example, saturation 0.2 becomes 0.25 and is then raised to 0.35, while 0.6 becomes
        // 0.75. Brightness is raised to at least 0.65.
        float bSat = Math.max(0.35f, Math.min(1.0f, hsb[1] * 1.25f));
        float bBri = Math.max(0.65f, Math.min(1.0f, hsb[2]));
        return hsbToRgb(hsb[0], bSat, bBri);
    }

    /** The accent's channels scaled to a quarter, with 0xEE alpha. */
    private static int computeOutline(int accent) {
        // Each channel is quartered. For example, 0xFF4FA3FF becomes 0xEE13283F.
        int r = ((accent >> 16) & 0xFF) / 4;
        int g = ((accent >> 8) & 0xFF) / 4;
        int b = (accent & 0xFF) / 4;
        return 0xEE000000 | (r << 16) | (g << 8) | b;
    }

    private static int fallbackColor(String name, boolean self) {
        if (self) {
            // The local player always gets this fixed colour, whatever the name.
            return 0xFF388BFD;
        }
        if (name == null || name.isEmpty()) {
            return 0xFFF59E0B;
        }
        // String.hashCode is deterministic, so the same name always gets the same hue.
        int hash = Math.abs(name.hashCode());
        float hue = (hash % 360) / 360f;
        return hsbToRgb(hue, 0.75f, 0.9f);
    }

    /**
     * Returns {hue in [0, 1), saturation, brightness = max channel}. Greys get hue 0 and
     * saturation 0.
     */
    private static float[] rgbToHsb(int r, int g, int b) {
        float rf = r / 255f;
        float gf = g / 255f;
        float bf = b / 255f;
        float max = Math.max(rf, Math.max(gf, bf));
        float min = Math.min(rf, Math.min(gf, bf));
        float delta = max - min;
        float s = max == 0 ? 0 : delta / max;
        float h = 0;
        if (delta != 0) {
            if (max == rf) {
                h = (gf - bf) / delta + (gf < bf ? 6 : 0);
            } else if (max == gf) {
                h = (bf - rf) / delta + 2;
            } else {
                h = (rf - gf) / delta + 4;
            }
            h /= 6;
        }
        return new float[]{h, s, max};
    }

    /**
     * The hue is wrapped into [0, 1) first, so values outside that range still map to a colour.
     * The result always has full alpha.
     */
    private static int hsbToRgb(float h, float s, float v) {
        int r = 0, g = 0, b = 0;
        if (s == 0) {
            r = g = b = (int) (v * 255f + 0.5f);
        } else {
            float hh = (h - (float) Math.floor(h)) * 6f;
            float f = hh - (float) Math.floor(hh);
            float p = v * (1f - s);
            float q = v * (1f - s * f);
            float t = v * (1f - s * (1f - f));
            switch ((int) hh) {
                case 0 -> {
                    r = (int) (v * 255f + 0.5f);
                    g = (int) (t * 255f + 0.5f);
                    b = (int) (p * 255f + 0.5f);
                }
                case 1 -> {
                    r = (int) (q * 255f + 0.5f);
                    g = (int) (v * 255f + 0.5f);
                    b = (int) (p * 255f + 0.5f);
                }
                case 2 -> {
                    r = (int) (p * 255f + 0.5f);
                    g = (int) (v * 255f + 0.5f);
                    b = (int) (t * 255f + 0.5f);
                }
                case 3 -> {
                    r = (int) (p * 255f + 0.5f);
                    g = (int) (q * 255f + 0.5f);
                    b = (int) (v * 255f + 0.5f);
                }
                case 4 -> {
                    r = (int) (t * 255f + 0.5f);
                    g = (int) (p * 255f + 0.5f);
                    b = (int) (v * 255f + 0.5f);
                }
                case 5 -> {
                    r = (int) (v * 255f + 0.5f);
                    g = (int) (p * 255f + 0.5f);
                    b = (int) (q * 255f + 0.5f);
                }
                default -> {
                }
            }
        }
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
