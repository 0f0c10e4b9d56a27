/*
 * Turns a shape draft or a stored shape record into one semicolon-separated text line, and parses
 * such a line back into a draft. Both public encode overloads pass through the private encoder,
 * which fixes the field order. apply reads fields by those same positions, clamps them into the
 * draft's ranges and then calls recompute.
 */
package dev.meldario.voxymapaddon.client.shapes;

/**
 * A shape's paste-able identity: shape + footprint + pose + density + options.
 * One line: {@code XWS1;type;cx;cz;w;h;rot;mode;count;spacing;color;name;symbol}.
 * ';' in names and symbols is replaced with ',' so the fields stay separable.
 */
public final class ShareCode {

    public static final String PREFIX = "XWS1";

    private ShareCode() {
    }

    public static String encode(ShapeDraft d) {
        return encode(d.type, d.centerX, d.centerZ, d.width, d.height, d.rotation,
                d.densityMode, d.count, d.spacing, d.colorIndex, d.effectiveName(), d.effectiveSymbol());
    }

    /** Encode a placed shape from its stored record. */
    public static String encode(ShapeRecord r) {
        ShapeType t = ShapeType.byId(r.shapeType);
        // Record fields that are null fall back: width and height to 40, rotation 0, spacing 5,
        // color 0, and the symbol to the type's own. The count falls back to the number of
        // waypoint ids but at least 3, so 2 ids give 3. Any density mode other than SPACING
        // encodes as COUNT.
        return encode(t, r.centerX,
                r.centerZ, r.width != null ? r.width : 40.0,
                r.height != null ? r.height : 40.0, r.rotation != null ? r.rotation : 0,
                ShapeParams.DensityMode.SPACING.name().equals(r.densityMode)
                        ? ShapeParams.DensityMode.SPACING : ShapeParams.DensityMode.COUNT,
                r.count != null ? r.count : Math.max(3, r.waypointIds.size()),
                r.spacing != null ? r.spacing : 5, r.colorIndex != null ? r.colorIndex : 0,
                r.displayName, r.symbol != null ? r.symbol : t.symbol());
    }

    private static String encode(ShapeType type, int cx, int cz, double w, double h, int rot,
            ShapeParams.DensityMode mode, int count, int spacing, int color, String name, String symbol) {
        return String.join(";", PREFIX, type.id(),
                Integer.toString(cx), Integer.toString(cz),
                ShapeDraft.fmt(w), ShapeDraft.fmt(h), Integer.toString(rot),
                mode.name(), Integer.toString(count), Integer.toString(spacing), Integer.toString(color),
                clean(name), clean(symbol));
    }

    private static String clean(String s) {
        // A null value becomes an empty field, which apply treats as blank and leaves the draft's
        // name or symbol as it was; for example "a;b " becomes "a,b".
        return s == null ? "" : s.replace(';', ',').strip();
    }

    /** Apply a code onto {@code d}. @return true on success */
    public static boolean apply(String code, ShapeDraft d) {
        if (code == null) return false;
        String s = code.strip();
        // The prefix is searched anywhere in the text, so words pasted before it are ignored.
        int at = s.indexOf(PREFIX);
        if (at < 0) return false;
        // A limit of -1 keeps trailing empty fields, so a blank name or symbol still counts toward
        // the field count.
        String[] f = s.substring(at).split(";", -1);
        // Fields up to the color index are required; name and symbol are optional.
        if (f.length < 11) return false;
        try {
            ShapeType type = ShapeType.byId(f[1]);
            int cx = Integer.parseInt(f[2].strip());
            int cz = Integer.parseInt(f[3].strip());
            double w = Math.max(1, Double.parseDouble(f[4].strip()));
            double h = Math.max(1, Double.parseDouble(f[5].strip()));
            int rot = Integer.parseInt(f[6].strip());
            ShapeParams.DensityMode mode = ShapeParams.DensityMode.SPACING.name().equals(f[7].strip())
                    ? ShapeParams.DensityMode.SPACING : ShapeParams.DensityMode.COUNT;
            int count = Integer.parseInt(f[8].strip());
            int spacing = Integer.parseInt(f[9].strip());
            int color = Integer.parseInt(f[10].strip());

            // The draft is touched only after every number has parsed, so a bad number returns
            // false and leaves d unchanged.
            d.type = type;
            d.centerX = cx;
            d.centerZ = cz;
            d.lockAspect = false; // width and height are taken from the code as given
            d.width = w;
            d.height = h;
            // Wraps into 0..359: -90 gives (-90 + 360) % 360 = 270, and 450 gives 90.
            d.rotation = ((rot % 360) + 360) % 360;
            d.densityMode = mode;
            d.count = Math.max(ShapeDraft.MIN_COUNT, Math.min(ShapeDraft.MAX_COUNT, count));
            d.spacing = Math.max(ShapeDraft.MIN_SPACING, Math.min(ShapeDraft.MAX_SPACING, spacing));
            d.colorIndex = Math.max(ShapeDraft.RAINBOW, Math.min(ShapeDraft.paletteSize() - 1, color));
            if (f.length > 11 && !f[11].isBlank()) d.setName(f[11].strip());
            if (f.length > 12 && !f[12].isBlank()) d.symbol = f[12].strip();
            // Runs last, after all fields, including name and symbol, are set.
            d.recompute();
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
