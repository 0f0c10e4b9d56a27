/*
 * Mutable editor state for a shape being placed. Each setter clamps its input and calls recompute,
 * which rebuilds the ShapeParams and resamples the outline into sampled, so sampled always matches
 * the current fields. fromConfig loads and clamps the last saved settings; drawInto turns the
 * sample into waypoints, stores a ShapeRecord and writes the settings back through saveConfig. The
 * name follows the shape type until the user edits it, tracked by nameTouched.
 */
package dev.meldario.voxymapaddon.client.shapes;

import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WaypointPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Draft state for the generator. Dimensions are stored per parameter (not per shape), so
 * a value you set is still there after switching between shape types.
 */
public final class ShapeDraft {
    /**
     * Bounds applied by fromConfig and setDensityValue to the count and spacing values.
     */
    public static final int MIN_COUNT = 3;
    public static final int MAX_COUNT = 500;
    public static final int MIN_SPACING = 1;
    public static final int MAX_SPACING = 100;

    /** {@code colorIndex} value that colours the points with {@code RAINBOW_COLORS}. */
    public static final int RAINBOW = -1;

    /**
     * Indexed proportionally by colorFor, so the first point takes the first entry and the last
     * point takes the last.
     */
    private static final int[] RAINBOW_COLORS = {
        0xFFEF4444, 0xFFE39B33, 0xFFFACC15, 0xFFA3E635, 0xFF22C55E,
        0xFF22D3EE, 0xFF3B82F6, 0xFF6366F1, 0xFF8B5BF7, 0xFFD946EF,
        0xFFF472B6
    };

    public ShapeType type;
    public double width;
    public double height;
    public boolean lockAspect;
    public int rotation;
    public ShapeParams.DensityMode densityMode;
    public int count;
    public int spacing;
    public int colorIndex;

    public String name;
    public String symbol;
    /**
     * Set by setName and cleared again when selectType replaces the name with a type default.
     */
    private boolean nameTouched;

    public int centerX;
    public int centerZ;

    /**
     * Output of the last recompute; null only if recompute has not run yet.
     */
    public ShapeSampler.Result sampled;

    public static ShapeDraft fromConfig(int centerX, int centerZ) {
        ShapesConfig cfg = ShapesConfig.get();
        ShapeDraft d = new ShapeDraft();
        d.type = ShapeType.byId(cfg.shape);
        d.width = Math.max(1, cfg.width);
        d.height = Math.max(1, cfg.height);
        d.lockAspect = cfg.lockAspect;
        // Normalises negatives too: -90 becomes 270.
        d.rotation = ((cfg.rotation % 360) + 360) % 360;
        // Any value other than "SPACING", including null, selects COUNT.
        d.densityMode = "SPACING".equals(cfg.densityMode)
                ? ShapeParams.DensityMode.SPACING
                : ShapeParams.DensityMode.COUNT;
        d.count = Math.max(MIN_COUNT, Math.min(MAX_COUNT, cfg.count));
        d.spacing = Math.max(MIN_SPACING, Math.min(MAX_SPACING, cfg.spacing));
        // Allows RAINBOW (-1) up to the last palette index.
        d.colorIndex = Math.max(RAINBOW, Math.min(paletteSize() - 1, cfg.color));
        d.name = typeName(d.type);
        d.symbol = d.type.symbol();
        d.centerX = centerX;
        d.centerZ = centerZ;
        d.recompute();
        return d;
    }

    public static int paletteSize() {
        return WaypointManager.palette().length;
    }

    /** Localized display name of a shape type. */
    public static String typeName(ShapeType t) {
        return Component.translatable(t.translationKey()).getString();
    }

    /** Colour of point {@code index} of {@code total}: a rainbow gradient or the chosen palette entry. */
    public int colorFor(int index, int total) {
        if (colorIndex == RAINBOW) {
            // The long product avoids overflow; with 11 colours and total 22, index 21 maps to 231
            // / 22 = 10.
            return RAINBOW_COLORS[(int) ((long) index * RAINBOW_COLORS.length / Math.max(1, total))];
        }
        int[] palette = WaypointManager.palette();
        // Clamped again because the palette may be shorter than when the index was stored.
        return palette[Math.max(0, Math.min(palette.length - 1, colorIndex))];
    }

    public void selectType(ShapeType t) {
        // The old type is still in place here, so a name still equal to its default is treated as
        // untouched.
        if (!nameTouched || name.isEmpty() || name.equals(typeName(type))) {
            name = typeName(t);
            nameTouched = false;
        }
        // The symbol follows the new type unless it was changed from the old type's default.
        if (symbol.isEmpty() || symbol.equals(type.symbol())) {
            symbol = t.symbol();
        }
        type = t;
        if (lockAspect) {
            // Example: width 40 with aspect 0.5 gives height 20.
            height = Math.max(1, Math.round(width * type.defaultAspect()));
        }
        recompute();
    }

    /** Editing the name detaches it from the generated default. */
    public void setName(String s) {
        name = s;
        nameTouched = true;
    }

    public void setWidth(double w) {
        width = Math.max(1, w);
        if (lockAspect) {
            height = Math.max(1, Math.round(width * type.defaultAspect()));
        }
        recompute();
    }

    public void setHeight(double h) {
        // Height is only clamped to at least 1 before resampling.
        height = Math.max(1, h);
        recompute();
    }

    public void setLockAspect(boolean lock) {
        lockAspect = lock;
        // Going through setWidth derives the height from the aspect and resamples; unlocking
        // leaves both sizes as they are.
        if (lock) setWidth(width);
    }

    /** Resizes the box so the given block becomes a corner, keeping the centre fixed. */
    public void setCorner(int bx, int bz) {
        double dx = (bx - centerX);
        double dz = (bz - centerZ);
        double r = Math.toRadians(rotation);
        double cosR = Math.cos(r), sinR = Math.sin(r);
        // Undoes the rotation ShapeSampler applies, giving the corner's offset in the shape's own
        // frame. Example: rotation 90 with the corner 10 east and 4 south gives lx 4 and lz -10,
        // so width 8 and height 20.
        double lx = dx * cosR + dz * sinR;
        double lz = -dx * sinR + dz * cosR;
        width = Math.max(1, Math.round(2 * Math.abs(lx)));
        height = lockAspect
                ? Math.max(1, Math.round(width * type.defaultAspect()))
                : Math.max(1, Math.round(2 * Math.abs(lz)));
        recompute();
    }

    /** Moves the centre and resamples. */
    public void setCenter(int x, int z) {
        centerX = x;
        centerZ = z;
        recompute();
    }

    /** Recentre at the player's block position. */
    public void centerAtPlayer() {
        Minecraft mc = Minecraft.getInstance();
        // With no player loaded the draft keeps its centre.
        if (mc.player != null) {
            setCenter(mc.player.blockPosition().getX(), mc.player.blockPosition().getZ());
        }
    }

    public void setRotation(int deg) {
        rotation = ((deg % 360) + 360) % 360;
        recompute();
    }

    public void toggleDensityMode() {
        densityMode = densityMode == ShapeParams.DensityMode.COUNT
                ? ShapeParams.DensityMode.SPACING
                : ShapeParams.DensityMode.COUNT;
        recompute();
    }

    public int densityValue() {
        return densityMode == ShapeParams.DensityMode.COUNT ? count : spacing;
    }

    /**
     * Only the value of the active mode changes; the other keeps its last setting.
     */
    public void setDensityValue(int v) {
        if (densityMode == ShapeParams.DensityMode.COUNT) {
            count = Math.max(MIN_COUNT, Math.min(MAX_COUNT, v));
        } else {
            spacing = Math.max(MIN_SPACING, Math.min(MAX_SPACING, v));
        }
        recompute();
    }

    public int densityMin() { return densityMode == ShapeParams.DensityMode.COUNT ? MIN_COUNT : MIN_SPACING; }
    public int densityMax() { return densityMode == ShapeParams.DensityMode.COUNT ? MAX_COUNT : MAX_SPACING; }

    public ShapeParams params() {
        return new ShapeParams(type, centerX, centerZ, width, height, rotation, densityMode, count, spacing);
    }

    public void recompute() {
        sampled = ShapeSampler.sample(params());
    }

    public int pointCount() {
        return sampled == null ? 0 : sampled.points().size();
    }

    /**
     * True when the sample size reached ShapeSampler.MAX_POINTS.
     */
    public boolean capped() {
        return sampled != null && sampled.points().size() >= ShapeSampler.MAX_POINTS;
    }

    public String effectiveName() {
        // A blank name falls back to the type's default name; otherwise surrounding spaces are
        // dropped.
        return name.isBlank() ? typeName(type) : name.strip();
    }

    public String effectiveSymbol() {
        return symbol.isBlank() ? type.symbol() : symbol.strip();
    }

    public void saveConfig() {
        ShapesConfig cfg = ShapesConfig.get();
        cfg.shape = type.id();
        // Rounding gives a long, and capping it before the cast keeps very large sizes from
        // wrapping to negative.
        cfg.width = (int) Math.min(Integer.MAX_VALUE, Math.round(width));
        cfg.height = (int) Math.min(Integer.MAX_VALUE, Math.round(height));
        cfg.lockAspect = lockAspect;
        cfg.rotation = rotation;
        cfg.densityMode = densityMode.name();
        cfg.count = count;
        cfg.spacing = spacing;
        cfg.color = colorIndex;
        cfg.save();
    }

    /** Create a waypoint per sampled point and the shape record referencing their ids. */
    public ShapeRecord drawInto(String worldId, int y) {
        // Fewer than two points or no world id creates nothing and returns null.
        if (sampled == null || sampled.points().size() < 2 || worldId == null) {
            return null;
        }
        var points = sampled.points();
        String name = effectiveName();

        // Waypoints are named by their number along the outline.
        var specs = new ArrayList<WaypointManager.Spec>(points.size());
        for (int i = 0; i < points.size(); i++) {
            var p = points.get(i);
            // Adding 0.5 puts each waypoint at the centre of its block.
            specs.add(new WaypointManager.Spec(
                    name + " " + (i + 1), p.x() + 0.5, y, p.z() + 0.5, colorFor(i, points.size())));
        }
        // The ids of the returned waypoints are stored in this order, so the record lists them in
        // outline order.
        var created = WaypointManager.addAll(worldId, specs);

        var symbols = new HashMap<String, String>();
        ShapeRecord record = new ShapeRecord();
        record.id = UUID.randomUUID().toString();
        record.worldId = worldId;
        record.shapeType = type.id();
        record.displayName = name;
        record.centerX = centerX;
        record.centerZ = centerZ;
        record.createdAt = System.currentTimeMillis();
        record.width = width;
        record.height = height;
        record.rotation = rotation;
        record.densityMode = densityMode.name();
        record.count = count;
        record.spacing = spacing;
        record.colorIndex = colorIndex;
        record.symbol = effectiveSymbol();
        for (var w : created) {
            record.waypointIds.add(w.id());
            // Every created waypoint gets the same symbol, applied in one setSymbols call.
            symbols.put(w.id(), record.symbol);
        }
        WaypointPrefs.setSymbols(symbols);
        ShapeStore.get().add(record);
        // Saving the config here makes the next draft open with the settings that were just drawn.
        saveConfig();
        return record;
    }

    /** Parse a size of at least 1, accepting a comma as decimal separator. */
    public static Double parseSize(String s) {
        try {
            // "12,5" parses as 12.5; a result below 1, NaN, or unparsable text gives null.
            double v = Double.parseDouble(s.strip().replace(',', '.'));
            return v >= 1 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Integer parseInt(String s) {
        try {
            // Null for text that is not a whole number or falls outside the int range.
            return Integer.parseInt(s.strip());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Rounds to whole blocks. */
    public static String fmt(double v) {
        // Halves round up, so 2.5 shows as 3 and -2.5 as -2.
        return Long.toString(Math.round(v));
    }
}
