/*
 * Turns the settings screen's catalog entries into `Setting` rows. Each row holds callbacks that
 * read and change live state in `VoxyMapSettings`, `ServerMapIntegration`, the sync and map-share
 * clients and the game's key mappings. `build` asks `SettingsCatalog` which sections to list,
 * creates one row per entry through `make` and gates some rows through `applyDependencies`. It
 * then calls `captureDefaults`, which records each row's default signature and display text inside
 * `VoxyMapSettings.withDefaults`. `changed` and `resetOne` compare a row's live signature with
 * that recorded one, so they only work after that capture. A single static `capturing` field is
 * shared by the key rows' callbacks, `captureKey`, `cancelCapture` and `resetAllSettings`, and it
 * tracks which key row waits for input.
 */
package dev.meldario.voxymapaddon.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.gui.SettingsCatalog;
import dev.meldario.voxymapaddon.client.integration.LitematicaPlusBridge;
import dev.meldario.voxymapaddon.client.integration.ServerMapIntegration;
import dev.meldario.voxymapaddon.client.integration.SpatialGuiCompat;
import dev.meldario.voxymapaddon.client.map.GraphicsBackend;
import dev.meldario.voxymapaddon.client.map.MapOverlay;
import dev.meldario.voxymapaddon.client.map.MapShareClient;
import dev.meldario.voxymapaddon.client.map.MinimapOverlays;
import dev.meldario.voxymapaddon.client.map.OreMaskController;
import dev.meldario.voxymapaddon.client.map.ServerRules;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.VoxyPresence;
import dev.meldario.voxymapaddon.client.map.VoxyShaderPatcher;
import dev.meldario.voxymapaddon.client.map.WaypointDisplay;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WaypointSyncSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The mod-settings screen's settings, as data. One row of {@link SettingsCatalog} becomes one {@link Setting} here that owns its value, its accent color, and its
 * "is this at default?" bookkeeping.
 */
public final class SettingsModel {

    /** How a row is drawn and driven. */
    public enum Kind { TOGGLE, CHOICE, STEPPER, ACTION, TEXT, STATUS, KEY }

    /** The three colors one card or stripe is drawn in. */
    public record Accent(Ui.Accent colors) {}

    /**
     * One card of rows. `build` only creates a group when `make` returned at least one row for its
     * section, so `items` is never empty there.
     */
    public record Group(SettingsCatalog.Group id, String titleKey, Ui.Accent accent, List<Setting> items) {}

    /**
     * Which callback fields are filled depends on `kind`, and the rest stay null. `sig` and
     * `resetOne` read only the fields of the row's kind; a missing one throws inside `sig`, which
     * is caught there and makes the row count as having no default.
     */
    public static final class Setting {
        public final SettingsCatalog.Entry entry;
        public final Kind kind;
        public final String labelKey;
        /**
         * Replaced by `build` with the group's accent after `make` returns, so this initial value
         * only stands for rows created outside `build`.
         */
        public Accent accent = new Accent(Ui.PURPLE);

        /**
         * `resetOne` calls `flip` exactly once for a changed toggle, so it must invert the value
         * rather than cycle through more states.
         */
        public BooleanSupplier on; public Runnable flip;                       // TOGGLE

        /**
         * Labels in display order. `selected` is an index into this list, and `select` drives the
         * live value to the given index.
         */
        public Supplier<List<String>> options;                                 // CHOICE
        public IntSupplier selected;
        public IntConsumer select;

        /**
         * Besides STEPPER and TEXT, the CHOICE, ACTION, STATUS and KEY builders also fill this as
         * the readout. For a STEPPER it doubles as the comparison signature, so two values that
         * format the same count as equal.
         */
        public Supplier<String> value;                                         // STEPPER (readout) / TEXT (current value)
        /**
         * Each call moves the value one step. `resetOne` repeats them and watches the readout to
         * find the default.
         */
        public Runnable minus, plus;                                           // STEPPER

        /**
         * Set on ACTION and TEXT rows and on key rows, where it starts a key capture.
         */
        public Runnable action;                                                // ACTION: left-click; TEXT: edit
        /**
         * Only key rows and the map-receive row set this here.
         */
        public Runnable rightAction;

        /** TEXT only: returns the row to its shipped value; null when the row has no default to return to. */
        public Runnable reset;

        /**
         * The game binding this row edits. Its default key comes from the mapping itself, not from
         * `VoxyMapSettings`.
         */
        public KeyMapping mapping;                                             // KEY
        /**
         * ARGB color for the readout, or null for rows without a color of their own.
         */
        public IntSupplier valueColor;

        /**
         * Re-evaluated on every call, so a row follows its dependency live. `applyDependencies`
         * may wrap it in a second condition.
         */
        public BooleanSupplier enabled = () -> true;
        /** Translation key of why the row is disabled, shown where its value would be. */
        public String disabledHintKey;
        /** Extra hint line (a status, a warning) - may itself be null. */
        public Supplier<String> hint;

        /** The shipped state, captured once right after build - see {@link #captureDefaults}. */
        public String defSig, defText;

        /**
         * The label key is copied from the catalog entry, so the row and the catalog cannot
         * disagree on the label.
         */
        Setting(SettingsCatalog.Entry entry, Kind kind) {
            this.entry = entry; this.kind = kind; this.labelKey = entry.labelKey();
        }

        /**
         * Evaluates the supplier now; nothing is cached.
         */
        public boolean isEnabled() { return enabled.getAsBoolean(); }
    }

    /**
     * Static helpers only; the class is never instantiated.
     */
    private SettingsModel() {}

    /**
     * A row's current value as a comparable string, or null when the row has nothing to reset. A key binding is compared by <em>whether it is its
     * default</em>, not by what it is bound to.
     */
    public static String sig(Setting s) {
        // Any RuntimeException from a supplier ends up as null, so a failing row behaves like one
        // with nothing to reset instead of breaking the screen.
        try {
            return switch (s.kind) {
                // A single character per boolean, so the toggle's default compares by string.
                case TOGGLE -> s.on.getAsBoolean() ? "1" : "0";
                // The index as a decimal string; `resetOne` parses it back with `Integer.parseInt`
                // to select the default option.
                case CHOICE -> Integer.toString(s.selected.getAsInt());
                // The formatted readout. For the camera speed, 1.5 becomes "1.50×", so the
                // comparison works at the precision shown.
                case STEPPER -> s.value.get();
                // Only an editable text row has a shipped value to return to.
                case TEXT -> s.reset != null ? s.value.get() : null;
                // A key row compares only whether it is at its default. A binding moved back by
                // hand to its default key counts as unchanged.
                case KEY -> s.mapping.isDefault() ? "d" : "c";
                default -> null;    // ACTION has nothing to change; STATUS is read-only
            };
        } catch (RuntimeException e) {
            // A row whose supplier throws is treated as having nothing to reset.
            return null;
        }
    }

    /** The shipped value of every row, captured in one pass so resetting has something to compare against and to print. */
    public static void captureDefaults(List<Group> groups) {
        // Every read below runs inside the callback given to `VoxyMapSettings.withDefaults`, and
        // the defaults recorded are whatever the suppliers return there.
        VoxyMapSettings.withDefaults(() -> {
            for (Group g : groups) {
                for (Setting s : g.items()) {
                    // Key rows skip `sig`: their default signature is "d" by definition, and their
                    // default text is the name of the mapping's own default key.
                    if (s.kind == Kind.KEY) {
                        s.defSig = "d";
                        s.defText = keyName(s.mapping.getDefaultKey());
                        continue;
                    }
                    // Null for ACTION and STATUS rows, TEXT rows without `reset`, and rows whose
                    // supplier throws. Such rows also get null default text and never count as
                    // changed.
                    s.defSig = sig(s);
                    s.defText = s.defSig == null ? null : switch (s.kind) {
                        case TOGGLE -> t("screen.voxymapaddon.ui." + (s.on.getAsBoolean() ? "on" : "off"));
                        // Clamps the selected index into the option list before reading the label.
                        // With three options, index 5 yields the label at index 2 and index -1
                        // yields the label at index 0.
                        case CHOICE -> s.options.get().get(Math.max(0, Math.min(s.options.get().size() - 1, s.selected.getAsInt())));
                        // STEPPER and TEXT rows show their readout as the default text.
                        default -> s.value.get();
                    };
                }
            }
        });
    }

    /** True when the row differs from its shipped value - otherwise the row's own reset button has nothing to do. */
    public static boolean changed(Setting s) {
        // Rows without a captured default never count as changed. A live signature of null, from a
        // supplier that throws, also returns false.
        String now = s.defSig == null ? null : sig(s);
        return now != null && !now.equals(s.defSig);
    }

    /**
     * Puts one row back to its shipped value, by stepping its own controls - the same calls the row's buttons make.
     */
    public static void resetOne(Setting s) {
        // Returning early keeps unchanged rows and rows without defaults from being touched.
        if (!changed(s)) return;
        switch (s.kind) {
            // A changed boolean is the negation of its default, so one flip restores it.
            case TOGGLE -> s.flip.run();
            // `defSig` holds the default index as written by `sig`, for example "2".
            case CHOICE -> s.select.accept(Integer.parseInt(s.defSig));
            case STEPPER -> {
                // Walk the stepper down towards its default one step at a time; if that cannot reach it, undo those steps and walk up
                // instead - so a clamped stepper still lands on the default instead of pinning itself to a limit.
                int down = walk(s, s.minus);
                // Example: default 50, current 30, step 5, lower limit 0. The walk down stops at 0
                // after 6 moves and the row is still changed. Six `plus` calls bring it back to
                // 30, and the walk up reaches 50 in 4 steps. If the walk up also fails, its steps
                // are undone as well.
                if (changed(s)) { for (int i = 0; i < down; i++) s.plus.run(); int up = walk(s, s.plus); if (changed(s)) for (int i = 0; i < up; i++) s.minus.run(); }
            }
            // Text rows reset through their own callback; only rows that have one reach here,
            // because `sig` returns null otherwise.
            case TEXT -> s.reset.run();
            // Goes through `setKey`, so the key lookup is rebuilt and the options are saved like
            // any other rebind.
            case KEY -> setKey(s.mapping, s.mapping.getDefaultKey());
            default -> { }
        }
    }

    /**
     * Steps in one direction while the row differs from its default. It stops at the default, at a
     * limit, or after 200 steps, which bounds the loop even if a step keeps changing the readout.
     * It returns the number of steps that moved the readout, because a step that moved nothing
     * breaks out before the counter increments.
     */
    private static int walk(Setting s, Runnable step) {
        int n = 0;
        for (; changed(s) && n < 200; n++) {
            String before = sig(s);
            step.run();
            // A readout left unchanged by a step means this direction is clamped. A null signature
            // stops the walk too.
            if (before == null || before.equals(sig(s))) break;   // pinned at a limit - this direction cannot reach the default
        }
        return n;
    }

    /**
     * Returns everything this screen owns to its shipped value: the settings, every key binding of the mod, the keymap.
     */
    public static void resetAllSettings() {
        // Resets the stored settings first. The key bindings are handled below, since they live in
        // the game's own options.
        VoxyMapSettings.resetAll();
        // Clearing the capture first stops a waiting key row from taking the next key after its
        // binding was reset.
        cancelCapture();                     // drop any pending key capture
        // Only the mod's own mappings from `VoxyMapClient.keyMappings()` are reset; the game's
        // other bindings keep their keys.
        for (KeyMapping m : VoxyMapClient.keyMappings()) m.setKey(m.getDefaultKey());
        // Rebuilds the game's key lookup once after all keys changed, then saves the options.
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    // ── Key rebinding ─────────────────────────────────────────────────────────────────────────────

    /**
     * The row currently waiting for its next key - {@code null} when nothing is listening.
     */
    private static Setting capturing;

    /**
     * Lets the screen decide whether the next key press belongs to a rebinding instead of normal
     * handling.
     */
    public static boolean isCapturing() { return capturing != null; }
    /**
     * Identity comparison: true only for the exact row object that started the capture.
     */
    public static boolean isCapturing(Setting s) { return capturing == s; }
    public static void cancelCapture() { capturing = null; }

    /** Assigns a captured key to the row waiting for one, or clears the binding for key codes 41 and 42. Returns true when it consumed the key. */
    public static boolean captureKey(int key) {
        // The row is taken and the field cleared before the key is applied, so each capture
        // consumes exactly one key press.
        Setting s = capturing;
        if (s == null) return false;
        capturing = null;
        // Other codes are taken as keyboard key codes through `getOrCreate`. Nothing here rejects
        // a key used by another binding; such clashes show up later through the row's conflict
        // hint and color.
        if (key == 41 || key == 42)
            setKey(s.mapping, InputConstants.UNKNOWN);
        else
            setKey(s.mapping, InputConstants.Type.KEYBOARD.getOrCreate(key));
        // Returns true for unbinding too, so the screen does not also treat that key press as a
        // normal input.
        return true;
    }

    /** Applies a key, rebuilds the game's key lookup and saves the options. */
    private static void setKey(KeyMapping m, InputConstants.Key key) {
        // Order matters: the game's lookup is rebuilt after the key changes, so the new key takes
        // effect at once, and then the options are saved.
        m.setKey(key);
        KeyMapping.resetMapping();
        Minecraft.getInstance().options.save();
    }

    /**
     * Gives display text for a key, with the unbound label for `InputConstants.UNKNOWN`.
     * `captureDefaults` uses it to store the default text.
     */
    private static String keyName(InputConstants.Key key) {
        return key.equals(InputConstants.UNKNOWN) ? t("screen.voxymapaddon.settings.key.unbound") : key.getDisplayName().getString();
    }

    /**
     * Names of every other game binding, the game's own included, that `same` reports as sharing
     * this mapping's key. An unbound mapping returns an empty list, so it never conflicts. It is
     * recomputed on every color and hint read.
     */
    private static List<String> conflicts(KeyMapping m) {
        List<String> out = new ArrayList<>();
        if (m.isUnbound()) return out;
        for (KeyMapping other : Minecraft.getInstance().options.keyMappings)
            if (other != m && m.same(other)) out.add(Component.translatable(other.getName()).getString());
        return out;
    }

    /**
     * Pairs a catalog key entry with a mod key mapping by position: `KEY_OPEN_MAP` takes index 0
     * and the next entry index 1. An index outside the list returns null, and `build` then leaves
     * the row out.
     */
    private static Setting keyRow(SettingsCatalog.Entry entry) {
        int index = entry.ordinal() - SettingsCatalog.Entry.KEY_OPEN_MAP.ordinal();
        List<KeyMapping> all = VoxyMapClient.keyMappings();
        if (index < 0 || index >= all.size()) return null;
        Setting s = new Setting(entry, Kind.KEY);
        KeyMapping m = all.get(index);
        s.mapping = m;
        // The readout shows the capture prompt while this row waits, the unbound label when it has
        // no key, and otherwise the bound key's name.
        s.value = () -> capturing == s ? t("screen.voxymapaddon.settings.key.press")
                : m.isUnbound() ? t("screen.voxymapaddon.settings.key.unbound") : m.getTranslatedKeyMessage().getString();
        // The capture state and a bound key without conflicts share one color. An unbound key uses
        // the same color as a disabled sync status, and a key clash gets its own color.
        s.valueColor = () -> capturing == s ? 0xFF4FA3FF
                : m.isUnbound() ? 0xFF787885
                : (conflicts(m).isEmpty() ? 0xFF4FA3FF : 0xFFE0902E);
        // Lists the clashing bindings after a translated prefix, or null when there are none, so
        // no hint line is shown.
        s.hint = () -> {
            List<String> c = conflicts(m);
            return c.isEmpty() ? null : t("screen.voxymapaddon.settings.key.conflict") + " " + String.join(", ", c);
        };
        // Starting a capture on this row replaces any capture another row had, since there is only
        // one field.
        s.action = () -> capturing = s;
        // Right-click cancels any capture and restores the default key.
        s.rightAction = () -> { capturing = null; if (!m.isDefault()) setKey(m, m.getDefaultKey()); };
        return s;
    }

    /** How many rows in a group differ from their shipped value. */
    public static int changedCount(List<Setting> items) { int n = 0; for (Setting s : items) if (changed(s)) n++; return n; }

    /**
     * An exhaustive switch over the catalog's groups with no default, so adding a group fails to
     * compile until it gets a case. Some groups share an accent, for example `WAYPOINT_LOOK` and
     * `OVERLAYS`.
     */
    public static Ui.Accent accentOf(SettingsCatalog.Group group) {
        return switch (group) {
            case GENERAL -> Ui.PURPLE;
            case LAYERS -> Ui.BLUE;
            case WAYPOINT_LOOK -> Ui.AMBER;
            case MINIMAP -> Ui.GREEN;
            case INFO -> Ui.CYAN;
            case RADAR -> Ui.RED;
            case OVERLAYS -> Ui.AMBER;
            case SYNC -> Ui.PURPLE;
            case KEYS -> Ui.MOD;
            case DIAGNOSTICS -> Ui.GRAY;
        };
    }

    /**
     * Builds every row for the screen, grouped.
     */
    public static List<Group> build(Host host) {
        // May be null when there is no current world. The catalog then gets false for the world
        // flag, and world-bound rows show their "not set" text.
        String worldId = host.worldId();
        List<Group> groups = new ArrayList<>();

        // The six flags are read once, at build time. If the connection or a bridge's availability
        // changes later, only a new `build` shows or hides the affected sections.
        for (SettingsCatalog.Section section : SettingsCatalog.sections(worldId != null, host.inMap(),
                ServerMapIntegration.get().connected(), ServerMapIntegration.get().remotePlayersAvailable(),
                LitematicaPlusBridge.isAvailable(), SpatialGuiCompat.isAvailable())) {
            Ui.Accent accent = accentOf(section.group());
            List<Setting> items = new ArrayList<>();
            for (SettingsCatalog.Entry entry : section.entries()) {
                // `make` returns null for entries without a row, and those are skipped.
                Setting s = make(entry, host, worldId);
                // Every row gets its group's accent here, after `make` has run.
                if (s != null) { s.accent = new Accent(accent); items.add(s); }
            }
            // A group whose rows all came up empty is dropped.
            if (!items.isEmpty()) groups.add(new Group(section.group(), section.group().titleKey(), accent, items));
        }

        // Must run after every row exists. A row added after this would keep a null default
        // signature and never count as changed.
        captureDefaults(groups);
        return groups;
    }

    /**
     * Translates at call time, so readouts follow the current language on each read.
     */
    private static String t(String key) { return Component.translatable(key).getString(); }

    /**
     * A toggle row with only the read and flip callbacks set.
     */
    private static Setting toggle(SettingsCatalog.Entry e, BooleanSupplier on, Runnable flip) {
        Setting s = new Setting(e, Kind.TOGGLE); s.on = on; s.flip = flip; return s;
    }

    /**
     * Builds a CHOICE row from an enum. Options follow declaration order, so the value's ordinal
     * is its index in the option list.
     */
    private static <E extends Enum<E>> Setting choice(SettingsCatalog.Entry e, Class<E> type, Supplier<E> get, Runnable cycle, Function<E, String> label) {
        Setting s = new Setting(e, Kind.CHOICE);
        // The constants are fetched once; the `options`, `select` and index lookups all use this
        // same array.
        E[] values = type.getEnumConstants();
        s.options = () -> {
            List<String> labels = new ArrayList<>(values.length);
            for (E v : values) labels.add(label.apply(v));
            return labels;
        };
        // The current value's ordinal, which matches its place in `options`.
        s.selected = () -> get.get().ordinal();
        // Cycle until the chosen value is reached, at most one full lap.
        s.select = i -> {
            // Calls `cycle` until the live value equals the target constant, at most
            // `values.length` times. If cycling never lands on the target, it stops after a full
            // lap instead of looping forever.
            for (int steps = 0; steps < values.length && get.get() != values[i]; steps++) cycle.run();
        };
        // Label of the live value, recomputed on each read.
        s.value = () -> label.apply(get.get());
        return s;
    }

    /**
     * Builds one row, or null when the entry has no row here.
     */
    private static Setting make(SettingsCatalog.Entry entry, Host host, String worldId) {
        // Kept as variables so the same suppliers are reused: `minimapOn` gates the dependent rows
        // in `applyDependencies`, and `waypointsOn` backs two rows.
        BooleanSupplier minimapOn = VoxyMapSettings::minimapEnabled;
        BooleanSupplier waypointsOn = VoxyMapSettings::waypointsEnabled;
        Setting s = switch (entry) {
            case PAUSE -> toggle(entry, VoxyMapSettings::pauseSingleplayer, VoxyMapSettings::togglePauseSingleplayer);
            case SPEED -> {
                Setting x = new Setting(entry, Kind.STEPPER);
                // Two decimals with `Locale.ROOT`, so the readout, and with it the reset
                // comparison, does not vary with the player's locale: 1.5 shows as "1.50×".
                x.value = () -> String.format(Locale.ROOT, "%.2f×", VoxyMapSettings.cameraSpeedMultiplier());
                // Each press moves the camera speed by one step.
                x.minus = () -> VoxyMapSettings.changeCameraSpeed(-VoxyMapSettings.CAMERA_SPEED_STEP);
                x.plus = () -> VoxyMapSettings.changeCameraSpeed(VoxyMapSettings.CAMERA_SPEED_STEP);
                yield x;
            }
            case FOOTSTEPS -> toggle(entry, VoxyMapSettings::footstepsEnabled, VoxyMapSettings::toggleFootsteps);
            case FOOTSTEP_FADE -> {
                Setting x = choice(entry, VoxyMapSettings.FootstepFadeSpeed.class, VoxyMapSettings::footstepFadeSpeed, VoxyMapSettings::cycleFootstepFadeSpeed, v -> t(v.translationKey()));
                x.enabled = VoxyMapSettings::footstepsEnabled; x.disabledHintKey = "screen.voxymapaddon.settings.needs.footsteps";
                yield x;
            }
            case HOVERED_BIOME -> toggle(entry, VoxyMapSettings::hoveredBiomeShown, VoxyMapSettings::toggleHoveredBiomeShown);
            case MAP_COORDINATES -> toggle(entry, VoxyMapSettings::mapCoordinatesShown, VoxyMapSettings::toggleMapCoordinatesShown);
            case TERRAIN_SLOPES -> choice(entry, VoxyMapSettings.TerrainSlopes.class, VoxyMapSettings::terrainSlopes, VoxyMapSettings::cycleTerrainSlopes, v -> t(v.translationKey()));
            case TERRAIN_DEPTH -> toggle(entry, VoxyMapSettings::terrainDepth, VoxyMapSettings::toggleTerrainDepth);
            case BIOME_BLENDING -> choice(entry, VoxyMapSettings.BiomeBlending.class, VoxyMapSettings::biomeBlending, VoxyMapSettings::cycleBiomeBlending, v -> t(v.translationKey()));
            case WATER_TRANSPARENCY -> toggle(entry, VoxyMapSettings::waterTransparency, VoxyMapSettings::toggleWaterTransparency);
            case STAINED_GLASS -> toggle(entry, VoxyMapSettings::stainedGlassDisplayed, VoxyMapSettings::toggleStainedGlass);
            case FLOWERS -> toggle(entry, VoxyMapSettings::flowersDisplayed, VoxyMapSettings::toggleFlowers);
            case ADJUST_SHORT_BLOCKS -> toggle(entry, VoxyMapSettings::adjustHeightForShortBlocks, VoxyMapSettings::toggleAdjustHeightForShortBlocks);
            case MAP_LIGHTING -> toggle(entry, VoxyMapSettings::mapLighting, VoxyMapSettings::toggleMapLighting);
            case CAVE_MODE_DEPTH -> {
                Setting x = new Setting(entry, Kind.STEPPER);
                // An integer readout, so the reset comparison is exact.
                x.value = () -> Integer.toString(VoxyMapSettings.caveModeDepth());
                // Steps of 5 blocks in either direction.
                x.minus = () -> VoxyMapSettings.changeCaveModeDepth(-5); x.plus = () -> VoxyMapSettings.changeCaveModeDepth(5);
                yield x;
            }
            case TIME_OF_DAY -> choice(entry, VoxyMapSettings.TimeOfDay.class, VoxyMapSettings::timeOfDayMode, VoxyMapSettings::cycleTimeOfDayMode, v -> t(v.translationKey()));
            case FOG_SUPPRESSION -> {
                Setting x = choice(entry, VoxyMapSettings.FogSuppression.class, VoxyMapSettings::fogSuppressionMode, VoxyMapSettings::cycleFogSuppression, v -> t(v.translationKey()));
                // Exhaustive over the three fog modes, one accent color each.
                x.valueColor = () -> switch (VoxyMapSettings.fogSuppressionMode()) { case ALWAYS -> Ui.GREEN.main(); case NETHER_ONLY -> Ui.AMBER.main(); case OFF -> Ui.RED.main(); };
                yield x;
            }
            case UI_DESIGN -> choice(entry, VoxyMapSettings.UiDesign.class, VoxyMapSettings::uiDesign, VoxyMapSettings::cycleUiDesign, v -> t(v.translationKey()));
            case TELEPORT_COMMAND -> {
                Setting x = new Setting(entry, Kind.TEXT);
                // An empty command reads as the translated "off" text instead of a blank value.
                x.value = () -> { String c = VoxyMapSettings.serverTeleportCommand(); return c.isEmpty() ? t("screen.voxymapaddon.settings.teleportcommand.off") : c; };
                x.action = host::editTeleportCommand;
                // This callback is what makes the row resettable: `sig` only returns a value for
                // TEXT rows that have one. The default it writes is this literal command.
                x.reset = () -> VoxyMapSettings.setServerTeleportCommand("tppos {x} {y} {z}");
                yield x;
            }
            case SMOOTH_HORIZON -> toggle(entry, VoxyMapSettings::smoothHorizon, VoxyMapSettings::toggleSmoothHorizon);
            case FOCUS_SIZE -> {
                Setting x = new Setting(entry, Kind.STEPPER);
                // No decimals, so two sizes that round to the same pixel count compare equal when
                // resetting.
                x.value = () -> String.format(Locale.ROOT, "%.0f px", VoxyMapSettings.focusSize());
                // Ten pixels per press, passing the current size plus or minus ten along with
                // `true` to `setFocusSize`.
                x.minus = () -> VoxyMapSettings.setFocusSize(VoxyMapSettings.focusSize() - 10, true);
                x.plus = () -> VoxyMapSettings.setFocusSize(VoxyMapSettings.focusSize() + 10, true);
                yield x;
            }
            case SCREENSHOT -> choice(entry, VoxyMapSettings.ScreenshotContent.class, VoxyMapSettings::screenshotContent, VoxyMapSettings::cycleScreenshotContent, v -> t(v.translationKey()));
            case SPATIAL_GUI_FLAT_MAP -> toggle(entry, VoxyMapSettings::spatialGuiFlatMap, VoxyMapSettings::toggleSpatialGuiFlatMap);
            case SPATIAL_GUI_3D -> {
                // The 3D toggle is live only while the spatial GUI flat map toggle is on.
                Setting x = toggle(entry, VoxyMapSettings::windowMap3d, VoxyMapSettings::toggleWindowMap3d);
                x.enabled = VoxyMapSettings::spatialGuiFlatMap;
                x.disabledHintKey = "screen.voxymapaddon.settings.needs.spatial";
                yield x;
            }
            case PLAYER_ARROW_MODE -> choice(entry, VoxyMapSettings.PlayerArrowMode.class, VoxyMapSettings::playerArrowMode, VoxyMapSettings::cyclePlayerArrowMode, v -> t(v.translationKey()));
            case PLAYER_AVATARS -> choice(entry, VoxyMapSettings.MarkerVisibility.class, VoxyMapSettings::playerAvatarsMode, VoxyMapSettings::cyclePlayerAvatarsMode, v -> t(v.translationKey()));
            case PLAYER_NAMES -> choice(entry, VoxyMapSettings.MarkerVisibility.class, VoxyMapSettings::playerNamesMode, VoxyMapSettings::cyclePlayerNamesMode, v -> t(v.translationKey()));
            case MOB_NAMES -> choice(entry, VoxyMapSettings.MobNamesMode.class, VoxyMapSettings::mobNamesMode, VoxyMapSettings::cycleMobNamesMode, v -> t(v.translationKey()));
            case MAP_MARKER_SCALE -> choice(entry, VoxyMapSettings.MapElementScale.class, VoxyMapSettings::mapMarkerScale, VoxyMapSettings::cycleMapMarkerScale, VoxyMapSettings.MapElementScale::label);
            case MAP_3D_ENTITIES -> choice(entry, VoxyMapSettings.Map3dEntities.class, VoxyMapSettings::map3dEntities, VoxyMapSettings::cycleMap3dEntities, v -> t(v.translationKey()));
            case MAP_UI_SCALE -> choice(entry, VoxyMapSettings.MapElementScale.class, VoxyMapSettings::mapUiScale, VoxyMapSettings::cycleMapUiScale, VoxyMapSettings.MapElementScale::label);
            case MAP_INFO_POS -> choice(entry, VoxyMapSettings.MapHudPosition.class, VoxyMapSettings::mapInfoPosition, VoxyMapSettings::cycleMapInfoPosition, v -> t(v.translationKey()));
            case MAP_TOOLS_POS -> choice(entry, VoxyMapSettings.MapSidePosition.class, VoxyMapSettings::mapToolsPosition, VoxyMapSettings::cycleMapToolsPosition, v -> t(v.translationKey()));
            case MAP_PLAYER_LIST_POS -> choice(entry, VoxyMapSettings.MapPlayerListMode.class, VoxyMapSettings::mapPlayerListPosition, VoxyMapSettings::cycleMapPlayerListPosition, v -> t(v.translationKey()));
            case MAP_COMPASS_POS -> choice(entry, VoxyMapSettings.MapCompassPosition.class, VoxyMapSettings::mapCompassPosition, VoxyMapSettings::cycleMapCompassPosition, v -> t(v.translationKey()));
            case MAP_ZOOM_BUTTONS -> toggle(entry, VoxyMapSettings::zoomButtonsShown, VoxyMapSettings::toggleZoomButtonsShown);
            case WAYPOINTS -> toggle(entry, waypointsOn, VoxyMapSettings::toggleWaypointsVisible);
            case WAYPOINTS_OTHER_DIMENSION -> {
                Setting x = toggle(entry, VoxyMapSettings::otherDimensionWaypoints, VoxyMapSettings::toggleOtherDimensionWaypoints);
                x.enabled = waypointsOn; x.disabledHintKey = "screen.voxymapaddon.settings.needs.waypoints"; yield x;
            }
            case DEATH_POINTS -> toggle(entry, VoxyMapSettings::deathPointsEnabled, VoxyMapSettings::toggleDeathPoints);
            case VIEW_DIRECTION -> choice(entry, VoxyMapSettings.ViewCones.class, VoxyMapSettings::viewCones, VoxyMapSettings::cycleViewCones, v -> t(v.translationKey()));
            // `ServerMapIntegration.get()` is evaluated when the method references are created, so
            // both callbacks stay bound to the instance current at build time.
            case SERVER_PLAYERS -> toggle(entry, ServerMapIntegration.get()::playersSettingOn, ServerMapIntegration.get()::togglePlayersSetting);
            case SERVER_FLAGS -> toggle(entry, ServerMapIntegration.get()::flagsSettingOn, ServerMapIntegration.get()::toggleFlagsSetting);
            // A CHOICE row whose options come from the server connection, not from an enum. Its
            // labels and index are looked up on each read.
            case SERVER_MAP -> {
                ServerMapIntegration remote = ServerMapIntegration.get();
                Setting x = new Setting(entry, Kind.CHOICE);
                x.options = remote::mapChoiceLabels;
                x.selected = () -> remote.mapChoiceIndex(worldId);
                // Cycle to the chosen map, at most once through the list.
                x.select = i -> {
                    int n = remote.mapChoiceLabels().size();
                    for (int steps = 0; steps < n && remote.mapChoiceIndex(worldId) != i; steps++) remote.cycleMapChoice(worldId);
                };
                x.value = () -> {
                    List<String> labels = remote.mapChoiceLabels();
                    int i = remote.mapChoiceIndex(worldId);
                    // An index outside the list, for example when no map is chosen, reads as an
                    // empty string instead of throwing.
                    return i >= 0 && i < labels.size() ? labels.get(i) : "";
                };
                yield x;
            }
            case SCHEMATICS -> toggle(entry, VoxyMapSettings::schematicsEnabled, VoxyMapSettings::toggleSchematics);
            case NEW_WAYPOINT_DISPLAY -> choice(entry, WaypointDisplay.class, VoxyMapSettings::newWaypointDisplay, VoxyMapSettings::cycleNewWaypointDisplay, v -> t(v.translationKey()));
            case WAYPOINT_SHAPE -> choice(entry, VoxyMapSettings.WaypointIconShape.class, VoxyMapSettings::waypointIconShape, VoxyMapSettings::cycleWaypointIconShape, v -> t(v.translationKey()));
            case WAYPOINT_SIZE -> choice(entry, VoxyMapSettings.WaypointIconSize.class, VoxyMapSettings::waypointIconSize, VoxyMapSettings::cycleWaypointIconSize, v -> t(v.translationKey()));
            case WAYPOINT_LABELS -> choice(entry, VoxyMapSettings.WaypointLabelMode.class, VoxyMapSettings::waypointLabelMode, VoxyMapSettings::cycleWaypointLabelMode, v -> t(v.translationKey()));
            case WAYPOINT_LABEL_STYLE -> {
                Setting x = choice(entry, VoxyMapSettings.WaypointLabelStyle.class, VoxyMapSettings::waypointLabelStyle, VoxyMapSettings::cycleWaypointLabelStyle, v -> t(v.translationKey()));
                x.enabled = () -> VoxyMapSettings.waypointLabelMode() != VoxyMapSettings.WaypointLabelMode.OFF; x.disabledHintKey = "screen.voxymapaddon.settings.needs.labels"; yield x;
            }
            case WAYPOINT_LABEL_SCALE -> {
                Setting x = choice(entry, VoxyMapSettings.WaypointLabelScale.class, VoxyMapSettings::waypointLabelScale, VoxyMapSettings::cycleWaypointLabelScale, VoxyMapSettings.WaypointLabelScale::label);
                x.enabled = () -> VoxyMapSettings.waypointLabelMode() != VoxyMapSettings.WaypointLabelMode.OFF; x.disabledHintKey = "screen.voxymapaddon.settings.needs.labels"; yield x;
            }
            case WAYPOINT_DISTANCE -> toggle(entry, VoxyMapSettings::waypointDistanceShown, VoxyMapSettings::toggleWaypointDistanceShown);
            // Range labels come from `rangeLabel`, which shows either the unlimited text or a
            // distance in blocks.
            case WAYPOINT_RANGE -> choice(entry, VoxyMapSettings.WaypointRange.class, VoxyMapSettings::waypointRange, VoxyMapSettings::cycleWaypointRange, SettingsModel::rangeLabel);
            case WAYPOINT_BEAMS -> toggle(entry, VoxyMapSettings::waypointBeams, VoxyMapSettings::toggleWaypointBeams);

            case MINIMAP -> toggle(entry, minimapOn, VoxyMapSettings::toggleMinimap);
            case MINIMAP_ROTATE -> toggle(entry, VoxyMapSettings::minimapRotates, VoxyMapSettings::toggleMinimapRotates);
            case MINIMAP_COLORS -> choice(entry, VoxyMapSettings.MinimapColors.class, VoxyMapSettings::minimapColors, VoxyMapSettings::cycleMinimapColors, v -> t(v.translationKey()));
            case MINIMAP_SHAPE -> choice(entry, VoxyMapSettings.MinimapShape.class, VoxyMapSettings::minimapShape, VoxyMapSettings::cycleMinimapShape, v -> t(v.translationKey()));
            case MINIMAP_SIZE -> choice(entry, VoxyMapSettings.MinimapSize.class, VoxyMapSettings::minimapSize, VoxyMapSettings::cycleMinimapSize, v -> t(v.translationKey()));
            case MINIMAP_CORNER -> choice(entry, VoxyMapSettings.MinimapCorner.class, VoxyMapSettings::minimapCorner, VoxyMapSettings::cycleMinimapCorner, v -> t(v.translationKey()));
            case MINIMAP_ZOOM -> {
                Setting x = new Setting(entry, Kind.CHOICE);
                // The fixed zoom levels, used for the labels, the nearest-level lookup and the
                // zoom delta.
                double[] levels = VoxyMapSettings.MINIMAP_ZOOM_LEVELS;
                x.options = () -> {
                    List<String> labels = new ArrayList<>();
                    // Whole levels print without decimals ("×2"), fractional ones print as the
                    // double does ("×0.5").
                    for (double z : levels) labels.add(z == Math.rint(z) ? "×" + (int) z : "×" + z);
                    return labels;
                };
                // The level nearest the stored scale, so an odd stored value still shows a real level.
                x.selected = () -> {
                    double now = VoxyMapSettings.minimapPixelsPerBlock();
                    int best = 0;
                    for (int i = 0; i < levels.length; i++) if (Math.abs(levels[i] - now) < Math.abs(levels[best] - now)) best = i;
                    return best;
                };
                // Zoom by the difference between the chosen and the current level.
                x.select = i -> VoxyMapSettings.zoomMinimap(i - x.selected.getAsInt());
                // The label of the nearest level, so the readout always names one of the listed
                // levels.
                x.value = () -> x.options.get().get(x.selected.getAsInt());
                yield x;
            }
            case MINIMAP_MOVE -> {
                // An action row that opens the minimap layout editor through the host. Its readout
                // is a fixed label.
                Setting x = new Setting(entry, Kind.ACTION);
                x.value = () -> t("screen.voxymapaddon.settings.minimapmove.open");
                x.action = host::openMinimapLayout;
                yield x;
            }
            case MINIMAP_OPACITY -> choice(entry, VoxyMapSettings.MinimapOpacity.class, VoxyMapSettings::minimapOpacity, VoxyMapSettings::cycleMinimapOpacity, v -> t(v.translationKey()));
            case MINIMAP_NIGHT -> toggle(entry, VoxyMapSettings::minimapNightShading, VoxyMapSettings::toggleMinimapNightShading);
            case MINIMAP_CAVE -> choice(entry, VoxyMapSettings.CaveMode.class, VoxyMapSettings::caveMode, VoxyMapSettings::cycleCaveMode, v -> t(v.translationKey()));
            case MINIMAP_FOLLOW_MAP -> toggle(entry, VoxyMapSettings::minimapFollowsMap, VoxyMapSettings::toggleMinimapFollowsMap);
            case MINIMAP_SCREENS -> choice(entry, VoxyMapSettings.ScreenVisibility.class, VoxyMapSettings::minimapScreenVisibility, VoxyMapSettings::cycleMinimapScreenVisibility, v -> t(v.translationKey()));
            case CHUNK_GRID -> toggle(entry, VoxyMapSettings::chunkGridEnabled, VoxyMapSettings::toggleChunkGrid);

            // One case serves all the info-line entries. Each lambda captures its own entry and
            // reads that entry's `infoLine()`.
            case INFO_COORDINATES, INFO_NETHER_COORDINATES, INFO_BIOME, INFO_LIGHT, INFO_TIME, INFO_CHUNK, INFO_FACING ->
                    toggle(entry, () -> VoxyMapSettings.infoLineShown(entry.infoLine()), () -> VoxyMapSettings.toggleInfoLine(entry.infoLine()));

            // Each radar entry toggles its own category. The accent set below is built from that
            // category's color through `single`.
            case RADAR_HOSTILE, RADAR_NEUTRAL, RADAR_PASSIVE, RADAR_ITEMS, RADAR_PLAYERS -> {
                Setting x = toggle(entry, () -> VoxyMapSettings.radarShows(entry.radarCategory()),
                        () -> VoxyMapSettings.toggleRadarCategory(entry.radarCategory()));
                x.accent = new Accent(single(entry.radarCategory().color()));
                yield x;
            }
            case RADAR_ICONS -> choice(entry, VoxyMapSettings.RadarIcons.class, VoxyMapSettings::radarIcons, VoxyMapSettings::cycleRadarIcons, v -> t(v.translationKey()));

            // Each overlay entry toggles its own overlay. Only the slime entry adds a hint, shown
            // while the seed is unknown.
            case OVERLAY_SLIME, OVERLAY_LIGHT, OVERLAY_BIOMES -> {
                Setting x = toggle(entry, () -> VoxyMapSettings.overlayShown(entry.mapOverlay()),
                        () -> VoxyMapSettings.toggleOverlay(entry.mapOverlay()));
                if (entry == SettingsCatalog.Entry.OVERLAY_SLIME) x.hint = () -> slimeSeedMissing() ? t("screen.voxymapaddon.settings.overlay.slime.no_seed") : null;
                yield x;
            }

            // These entries become key rows, or are dropped when `keyRow` finds no matching
            // mapping.
            case KEY_OPEN_MAP, KEY_MINIMAP_ZOOM, KEY_MINIMAP_ZOOM_IN, KEY_MINIMAP_ZOOM_OUT,
                 KEY_ADD_WAYPOINT, KEY_WAYPOINT_LIST, KEY_TEMPORARY_WAYPOINT -> keyRow(entry);

            case SYNC_ADDRESS -> {
                Setting x = new Setting(entry, Kind.TEXT);
                // Shows the stored sync address for this world, or the "not set" text without a
                // world or address. There is no `reset`, so the row never counts as changed.
                x.value = () -> { String a = worldId != null ? WaypointSyncSettings.address(worldId) : null; return a != null ? a : t("screen.voxymapaddon.settings.sync.not_set"); };
                x.action = host::editSyncAddress;
                yield x;
            }
            case SYNC_PASSWORD -> {
                Setting x = new Setting(entry, Kind.TEXT);
                // The password is masked with one bullet per character, capped at 12: a
                // 5-character password shows 5 bullets, a 20-character one shows 12.
                x.value = () -> { String p = worldId != null ? WaypointSyncSettings.password(worldId) : null; return p != null ? "•".repeat(Math.min(p.length(), 12)) : t("screen.voxymapaddon.settings.sync.not_set"); };
                x.action = host::editSyncPassword;
                yield x;
            }
            case SYNC_STATUS -> {
                Setting x = new Setting(entry, Kind.STATUS);
                // A read-only status row whose text and color both follow the world's sync status.
                x.value = () -> syncLabel(worldId);
                x.valueColor = () -> syncColor(worldId);
                yield x;
            }
            case SERVER_WORLDS -> {
                Setting x = new Setting(entry, Kind.ACTION);
                x.value = () -> Component.translatable("screen.voxymapaddon.settings.worlds.open").getString();
                x.action = host::openWorlds;
                // Live check against the server; the hint below explains why the button is
                // disabled.
                x.enabled = ServerMapIntegration.get()::worldsAvailable;
                x.disabledHintKey = "screen.voxymapaddon.settings.worlds.none";
                yield x;
            }
            case MAP_SHARE -> {
                Setting x = new Setting(entry, Kind.ACTION);
                x.value = () -> mapShareValue(worldId);
                x.action = host::shareMap;
                // Sharing needs Voxy present, a current world and a sync address for that world.
                x.enabled = () -> VoxyPresence.voxy() && worldId != null && WaypointSyncSettings.address(worldId) != null;
                // The hint key is chosen once, at build time, from whether Voxy was present then.
                x.disabledHintKey = VoxyPresence.voxy() ? "screen.voxymapaddon.settings.needs.sync" : "screen.voxymapaddon.settings.needs.voxy";
                yield x;
            }
            case MAP_RECEIVE -> {
                Setting x = new Setting(entry, Kind.ACTION);
                x.value = () -> mapReceiveValue(worldId);
                x.action = host::receiveMap;
                // Right-click declines a receive awaiting confirmation, or stops one that is connecting or running.
                x.rightAction = () -> {
                    if (!VoxyPresence.voxy()) return;
                    if (MapShareClient.receiveStatus() == MapShareClient.ReceiveStatus.AWAITING_CONFIRMATION)
                        MapShareClient.declineReceive();
                    else if (MapShareClient.receiveStatus() == MapShareClient.ReceiveStatus.RECEIVING
                            || MapShareClient.receiveStatus() == MapShareClient.ReceiveStatus.CONNECTING)
                        MapShareClient.stopReceiving();
                };
                x.enabled = () -> VoxyPresence.voxy() && worldId != null && WaypointSyncSettings.address(worldId) != null;
                x.disabledHintKey = VoxyPresence.voxy() ? "screen.voxymapaddon.settings.needs.sync" : "screen.voxymapaddon.settings.needs.voxy";
                yield x;
            }
            case DIAGNOSTICS -> {
                Setting x = new Setting(entry, Kind.STATUS);
                // The text and the color both come from the first failing check in
                // `diagnosticsKey`. Only the all-clear key, ending in ".ok", gets the green
                // accent.
                x.value = () -> t(diagnosticsKey());
                x.valueColor = () -> diagnosticsKey().endsWith(".ok") ? Ui.GREEN.main() : Ui.AMBER.main();
                // What the server's rules switch off, one sentence each.
                x.hint = () -> String.join(" ", ServerRules.restrictions().stream().map(r -> t(r.translationKey()) + ".").toList());
                yield x;
            }
            // Catalog entries without a case here produce no row.
            default -> null;
        };

        // Dependencies are applied after any gate the row set itself, so they wrap it instead of
        // replacing it.
        if (s != null) applyDependencies(entry, s, minimapOn);
        return s;
    }

    /**
     * Gates a row on the thing it depends on, rather than letting the screen pretend a disconnected switch is live.
     */
    private static void applyDependencies(SettingsCatalog.Entry entry, Setting s, BooleanSupplier minimapOn) {
        // `&&` binds tighter than `||`: every MINIMAP-group row except the minimap switch itself,
        // every INFO row, and `MINIMAP_MOVE`.
        boolean needsMinimap = entry.group() == SettingsCatalog.Group.MINIMAP && entry != SettingsCatalog.Entry.MINIMAP
                || entry.group() == SettingsCatalog.Group.INFO || entry == SettingsCatalog.Entry.MINIMAP_MOVE;
        if (!needsMinimap) return;
        // Keeps the row's own condition, so a minimap row with its own gate needs both to hold.
        BooleanSupplier own = s.enabled;
        s.enabled = () -> minimapOn.getAsBoolean() && own.getAsBoolean();
        // A hint already set by the row takes priority over the generic "needs minimap" hint.
        if (s.disabledHintKey == null) s.disabledHintKey = "screen.voxymapaddon.settings.needs.minimap";
    }

    /**
     * Three shades from one ARGB color: lightened by 0.35, the color itself, and darkened by 0.3.
     */
    private static Ui.Accent single(int argb) { return new Ui.Accent(Ui.lighten(argb, 0.35f), argb, Ui.darken(argb, 0.3f)); }

    /**
     * An unlimited range gets its own text; otherwise the block count fills the distance text.
     */
    static String rangeLabel(VoxyMapSettings.WaypointRange range) {
        return range.unlimited()
                ? t("screen.voxymapaddon.settings.waypointrange.unlimited")
                : Component.translatable("screen.voxymapaddon.waypoints.distance", range.blocks()).getString();
    }

    /**
     * The hint shows only while the slime overlay is on and the slime seed is not known for the
     * current client.
     */
    private static boolean slimeSeedMissing() {
        return VoxyMapSettings.overlayShown(MapOverlay.SLIME_CHUNKS) && !MinimapOverlays.slimeSeedKnown(Minecraft.getInstance());
    }

    /**
     * The checks run in a fixed order and the first failure wins. Without Voxy, the graphics
     * backend, shader and ore mask checks are never reached.
     */
    private static String diagnosticsKey() {
        if (!VoxyPresence.voxy()) return "screen.voxymapaddon.diagnostics.no_voxy";
        if (!GraphicsBackend.openGl()) return "screen.voxymapaddon.diagnostics.vulkan";
        if (!VoxyShaderPatcher.isSupported()) return "screen.voxymapaddon.diagnostics.shader_unsupported";
        if (!OreMaskController.isSupported()) return "screen.voxymapaddon.diagnostics.ore_mask_unsupported";
        return "screen.voxymapaddon.diagnostics.ok";
    }

    /**
     * Without a world there is nothing to sync, so the status reads as disabled.
     */
    private static WaypointManager.SyncStatus syncStatus(String worldId) {
        return worldId != null ? WaypointManager.syncStatus(worldId) : WaypointManager.SyncStatus.DISABLED;
    }

    /**
     * One translation key per sync status; an exhaustive switch, so a new status needs a case
     * here.
     */
    private static String syncLabel(String worldId) {
        return t(switch (syncStatus(worldId)) {
            case DISABLED -> "screen.voxymapaddon.settings.sync.status.disabled";
            case READ_ONLY -> "screen.voxymapaddon.settings.sync.status.read_only";
            case SYNCING -> "screen.voxymapaddon.settings.sync.status.syncing";
            case OK -> "screen.voxymapaddon.settings.sync.status.ok";
            case ERROR -> "screen.voxymapaddon.settings.sync.status.error";
        });
    }

    /**
     * The same mapping as `syncLabel`, but to colors; disabled uses a fixed value instead of an
     * accent.
     */
    private static int syncColor(String worldId) {
        return switch (syncStatus(worldId)) {
            case DISABLED -> 0xFF787885;
            case READ_ONLY -> Ui.AMBER.main();
            case SYNCING -> Ui.BLUE.main();
            case OK -> Ui.GREEN.main();
            case ERROR -> Ui.RED.main();
        };
    }

    /** Bytes to a map-size value in MB: one decimal under 10 MB, whole above. */
    private static String size(long bytes) {
        // Divides by 1,048,576. 5,242,880 bytes gives "5.0", 15,728,640 bytes gives "15". A value
        // just under 10, such as 9.96, rounds to "10.0".
        double mb = bytes / 1048576D;
        return String.format(Locale.ROOT, mb < 10 ? "%.1f" : "%.0f", mb);
    }

    /**
     * Without a world, a sync address or Voxy, it shows "not set". With those but no share
     * running, it shows the start label. Otherwise it shows the share code, a colon and the status
     * text.
     */
    private static String mapShareValue(String worldId) {
        String na = t("screen.voxymapaddon.settings.sync.not_set");
        String address = worldId != null ? WaypointSyncSettings.address(worldId) : null;
        if (address == null || !VoxyPresence.voxy()) return na;
        if (!MapShareClient.isSharing()) return t("screen.voxymapaddon.mapshare.start");
        String code = MapShareClient.shareCode();
        String status = switch (MapShareClient.shareStatus()) {
            case WAITING -> Component.translatable("screen.voxymapaddon.mapshare.waiting", MapShareClient.shareCompletedCount()).getString();
            case AWAITING_CONFIRMATION -> Component.translatable("screen.voxymapaddon.mapshare.awaiting_confirmation", size(MapShareClient.shareEstimatedBytes())).getString();
            case SENDING -> {
                int sent = MapShareClient.shareSectionsSentThisAttempt();
                int total = MapShareClient.shareSectionsTotalThisAttempt();
                // The integer percentage is capped at 100. 37 of 120 sections gives 30. A total of
                // zero uses the text without a total, which also avoids dividing by zero.
                yield total > 0
                        ? Component.translatable("screen.voxymapaddon.mapshare.sending", sent, total, (int) Math.min(100, 100L * sent / total)).getString()
                        : Component.translatable("screen.voxymapaddon.mapshare.sending_unknown", sent).getString();
            }
            case ERROR -> t("screen.voxymapaddon.mapshare.error");
            // An idle share shows only the code followed by ": ".
            case IDLE -> "";
        };
        return code + ": " + status;
    }

    /**
     * Gated like `mapShareValue`, then one text per receive status.
     */
    private static String mapReceiveValue(String worldId) {
        String na = t("screen.voxymapaddon.settings.sync.not_set");
        String address = worldId != null ? WaypointSyncSettings.address(worldId) : null;
        if (address == null || !VoxyPresence.voxy()) return na;
        return switch (MapShareClient.receiveStatus()) {
            case IDLE -> t("screen.voxymapaddon.mapshare.get");
            case CONNECTING -> t("screen.voxymapaddon.mapshare.connecting");
            case AWAITING_CONFIRMATION -> Component.translatable("screen.voxymapaddon.mapshare.confirm_receive", size(MapShareClient.receiveEstimatedBytes())).getString();
            case RECEIVING -> {
                // Skipped sections count as done, so the progress can reach the total even when
                // not every section was imported.
                int done = MapShareClient.receiveImportedCount() + MapShareClient.receiveSkippedCount();
                int total = MapShareClient.receiveTotalCount();
                yield total > 0
                        ? Component.translatable("screen.voxymapaddon.mapshare.receiving", done, total, (int) Math.min(100, 100L * done / total)).getString()
                        : Component.translatable("screen.voxymapaddon.mapshare.receiving_unknown", done).getString();
            }
            case DONE -> Component.translatable("screen.voxymapaddon.mapshare.done", MapShareClient.receiveImportedCount(), MapShareClient.receiveSkippedCount()).getString();
            case ERROR -> t("screen.voxymapaddon.mapshare.error");
        };
    }

    /**
     * What the model needs from the screen.
     */
    public interface Host {
        /**
         * Read once per `build`; a null world ID disables the world-bound rows and statuses.
         */
        String worldId();
        boolean inMap();

        /**
         * Screen callbacks that row actions invoke; the model holds no screen state of its own.
         */
        void editSyncAddress();
        void editSyncPassword();
        void shareMap();
        void receiveMap();
        void openMinimapLayout();

        /**
         * A no-op by default, so a host that does not override it leaves the teleport command
         * row's action doing nothing.
         */
        default void editTeleportCommand() {}

        /**
         * A no-op by default, like `editTeleportCommand`.
         */
        default void openWorlds() {}
    }
}
