/*
 * Holds the Shapes tool's UI settings as public mutable fields on one lazily loaded instance,
 * backed by a properties file in the Fabric config directory. The first get() reads the file once,
 * and any key that is absent, or a missing file, leaves the field default in place. Callers change
 * the fields directly and must call save() themselves to write every field back.
 */
package dev.meldario.voxymapaddon.client.shapes;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side settings for the Shapes feature, persisted to
 * {@code config/voxymapaddon-shapes.properties}. These are UI preferences only —
 * the per-shape display {@code name} and {@code symbol} live in the shape
 * journal ({@link ShapeStore}), not here.
 */
public final class ShapesConfig {

    private static final Path FILE = FabricLoader.getInstance().getConfigDir()
            .resolve("voxymapaddon-shapes.properties");
    private static final ShapesConfig INSTANCE = new ShapesConfig();

    /**
     * Stored as a ShapeType id string and not checked here; ShapeType.byId turns an unknown id
     * into HEART_CLASSIC when it is read.
     */
    public String shape = ShapeType.HEART_CLASSIC.id();
    public int width = 40;
    public int height = 40;
    public boolean lockAspect = true;
    /** Rotation in whole degrees. */
    public int rotation = 0;
    /** {@link ShapeParams.DensityMode} name. */
    public String densityMode = ShapeParams.DensityMode.COUNT.name();
    public int count = 60;
    public int spacing = 5;
    /** Palette index. */
    public int color = 0;
    public boolean highlight = false;

    /**
     * Set at the very start of load, so a missing or unreadable file is not retried on later get()
     * calls.
     */
    private boolean loaded;

    private ShapesConfig() {
    }

    public static ShapesConfig get() {
        if (!INSTANCE.loaded) INSTANCE.load();
        return INSTANCE;
    }

    private void load() {
        this.loaded = true;
        if (!Files.isRegularFile(FILE)) return;
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            p.load(reader);
            this.shape = p.getProperty("shape", this.shape);
            // Each numeric key falls back to the field's current value. A value that is not an
            // integer throws and skips every key after it. For example, if count is "abc", the
            // shape through densityMode keys are loaded, while count, spacing, color and highlight
            // keep their defaults.
            this.width = Integer.parseInt(p.getProperty("width", Integer.toString(this.width)));
            this.height = Integer.parseInt(p.getProperty("height", Integer.toString(this.height)));
            this.lockAspect = Boolean.parseBoolean(p.getProperty("lockAspect", Boolean.toString(this.lockAspect)));
            this.rotation = Integer.parseInt(p.getProperty("rotation", Integer.toString(this.rotation)));
            this.densityMode = p.getProperty("densityMode", this.densityMode);
            this.count = Integer.parseInt(p.getProperty("count", Integer.toString(this.count)));
            this.spacing = Integer.parseInt(p.getProperty("spacing", Integer.toString(this.spacing)));
            this.color = Integer.parseInt(p.getProperty("color", Integer.toString(this.color)));
            // Boolean.parseBoolean never throws: anything other than "true", ignoring case, reads
            // as false.
            this.highlight = Boolean.parseBoolean(p.getProperty("highlight", "false"));
        } catch (IOException | NumberFormatException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not read shapes settings", e);
        }
    }

    public void save() {
        Properties p = new Properties();
        p.setProperty("shape", this.shape);
        p.setProperty("width", Integer.toString(this.width));
        p.setProperty("height", Integer.toString(this.height));
        p.setProperty("lockAspect", Boolean.toString(this.lockAspect));
        p.setProperty("rotation", Integer.toString(this.rotation));
        p.setProperty("densityMode", this.densityMode);
        p.setProperty("count", Integer.toString(this.count));
        p.setProperty("spacing", Integer.toString(this.spacing));
        p.setProperty("color", Integer.toString(this.color));
        p.setProperty("highlight", Boolean.toString(this.highlight));
        // The file is created or truncated. A write failure is only logged, and the in-memory
        // fields keep their values.
        try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
            p.store(writer, "VoxyMap waypoint shapes");
        } catch (IOException e) {
            VoxyMapClient.LOGGER.warn("[VoxyMap] Could not save shapes settings", e);
        }
    }
}
