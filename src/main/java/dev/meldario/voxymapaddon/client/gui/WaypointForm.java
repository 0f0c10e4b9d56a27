/*
 * Holds the editable state of one waypoint, new or existing, and turns it into widgets, drawing
 * and a save. layout builds the controls from the stored values and records the panel geometry
 * that extractPanel, extractOverlay and contains reuse, so layout must run before drawing or hit
 * testing. Typed text lives in the edit boxes until keepValues copies it into the string fields,
 * which layout, submit and teleport each do first, so rebuilding keeps input. submit validates,
 * writes through WaypointManager and WaypointPrefs, and reports to the Listener; moveTo and
 * previewPosition let a host reposition the anchor.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.MinimapRenderer;
import dev.meldario.voxymapaddon.client.map.TeleportCommand;
import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.WaypointDisplay;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WaypointPrefs;
import dev.meldario.voxymapaddon.client.map.WaypointText;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.Ui;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Shared layout and submission for creating or editing a waypoint. */
public final class WaypointForm {
    public static final int NAME_MAX_LENGTH = 64;
    private static final int PANEL_MAX_WIDTH = 320;
    private static final int FIELD_HEIGHT = 20;
    private static final int ROW_GAP = 4;
    private static final int SWATCH_SIZE = 16;
    private static final int SWATCH_GAP = 4;
    private static final int MESSAGE_LINES = 2;

    private final String worldId;
    /**
     * Null for a new waypoint; this decides the title, the extra option rows, the share default
     * and whether submit updates or adds.
     */
    private final WaypointManager.Waypoint existing;
    private final Listener listener;
    /**
     * Exact anchor position, possibly fractional; kept as-is on save for any axis whose typed
     * block still matches it.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    private String name;
    private String symbol;
    /**
     * Coordinate text, refreshed from the boxes only by keepValues; while laid out the boxes hold
     * the live value.
     */
    private String xText;
    private String yText;
    private String zText;
    /**
     * Set by the swatch buttons and compared by equality in extractOverlay to mark the selected
     * swatch.
     */
    private int color;
    private WaypointDisplay display;
    private boolean temporary;
    private boolean shared;
    /**
     * When set, error replaces hint in the message area; moveTo clears it, and a failing submit or
     * teleport sets it.
     */
    private Component error;
    private Component hint;
    /**
     * True only until keepValues runs after a layout, so only the first layout selects the whole
     * name.
     */
    private boolean selectNameOnFocus = true;

    private EditBox nameBox;
    private EditBox symbolBox;
    private EditBox xBox;
    private EditBox yBox;
    private EditBox zBox;
    /**
     * Null unless the share row exists; the temporary toggle reaches it to disable sharing while
     * temporary is on.
     */
    private Button sharedButton;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Parallel lists: the swatch at index i was built for the colour at index i of swatchColors,
     * which extractOverlay relies on.
     */
    private final List<Button> swatches = new ArrayList<>();
    private final List<Integer> swatchColors = new ArrayList<>();

    /**
     * Geometry recorded by layout for drawing and hit testing; all zero until layout runs.
     */
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int symbolX;
    private int coordinatesLabelY;
    private int colorLabelY;
    private int messageY;

    /**
     * Symbol and display come from WaypointPrefs only when editing; a new waypoint starts with an
     * empty symbol, the settings' display default, and shared on when the world allows sharing.
     */
    private WaypointForm(String worldId, WaypointManager.Waypoint existing, double x, double y, double z,
                         String name, int color, Listener listener) {
        this.worldId = worldId;
        this.existing = existing;
        this.listener = listener;
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
        this.name = name;
        this.symbol = existing == null ? "" : nullToEmpty(WaypointPrefs.customSymbol(existing.id()));
        this.xText = blockText(x);
        this.yText = blockText(y);
        this.zText = blockText(z);
        this.color = color;
        this.display = existing == null
                ? VoxyMapSettings.newWaypointDisplay() : WaypointPrefs.display(existing.id());
        this.shared = existing == null && WaypointManager.canShare(worldId);
        this.hint = Component.translatable("screen.voxymapaddon.waypoint.hint");
    }

    /** Creates the form for a new waypoint at the given position. */
    public static WaypointForm create(String worldId, double x, double y, double z, Listener listener) {
        // The default name numbers one past the current count, e.g. 3 existing waypoints give 4.
        int number = WaypointManager.forWorld(worldId).size() + 1;
        String name = Component.translatable("screen.voxymapaddon.waypoint.default_name", number).getString();
        return new WaypointForm(worldId, null, x, y, z, name, WaypointManager.suggestedColor(worldId), listener);
    }

    /** Creates the form for editing an existing waypoint. */
    public static WaypointForm edit(String worldId, WaypointManager.Waypoint waypoint, Listener listener) {
        return new WaypointForm(worldId, waypoint, waypoint.x(), waypoint.y(), waypoint.z(),
                waypoint.name(), waypoint.color(), listener);
    }

    public Component title() {
        return Component.translatable(existing == null
                ? "screen.voxymapaddon.waypoint.add_title" : "screen.voxymapaddon.waypoint.edit_title");
    }

    public boolean isNew() {
        return existing == null;
    }

    public String editedId() {
        return existing == null ? null : existing.id();
    }

    public int color() {
        return color;
    }

    /** Replaces the idle hint. */
    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Creates the panel's controls and returns them. */
    public List<AbstractWidget> layout(Font font, int screenW, int screenH, int preferredY) {
        // Saves typed values from the previous widgets before they are discarded, then resets
        // every list so the form can be laid out again.
        keepValues();
        widgets.clear();
        swatches.clear();
        swatchColors.clear();
        sharedButton = null;
        // Width is clamped to 160..320 and keeps 16 pixels each side when it can: a 400-wide
        // screen gives min(320, 368) = 320, so inner = 300.
        panelW = Math.max(160, Math.min(PANEL_MAX_WIDTH, screenW - 32));
        int inner = panelW - 20;
        int[] palette = WaypointManager.palette();
        // Columns are as many 16-pixel swatches with 4-pixel gaps as fit, at least one and at most
        // the palette size: inner 300 fits (300 + 4) / 20 = 15. Rows round up, so 17 colours in 15
        // columns take 2 rows.
        int columns = Math.max(1, Math.min(palette.length, (inner + SWATCH_GAP) / (SWATCH_SIZE + SWATCH_GAP)));
        int paletteRows = (palette.length + columns - 1) / columns;
        boolean shareControl = existing == null && WaypointManager.canShare(worldId);
        // Display row always; temporary row only for new waypoints; share row only for new
        // waypoints in a world that can share.
        int optionRows = 1 + (existing == null ? 1 : 0) + (shareControl ? 1 : 0);
        int messageH = MESSAGE_LINES * 11;
        // The height sums the same steps the code below walks: header 24, two labelled field rows
        // of 34, colour label 12, the swatch rows, option rows of 24, two message lines of 11, and
        // the button row plus 10. A new shareable form with one palette row gives 104 + 20 + 72 +
        // 52 = 248.
        panelH = 24 + 2 * (10 + FIELD_HEIGHT + ROW_GAP) + 12
                + paletteRows * (SWATCH_SIZE + SWATCH_GAP)
                + optionRows * (FIELD_HEIGHT + ROW_GAP) + messageH + FIELD_HEIGHT + 10;
        panelX = (screenW - panelW) / 2;
        // A negative preferredY centres the panel; either way it is clamped 8 pixels from top and
        // bottom, and the top margin wins when the screen is shorter than the panel.
        int y = preferredY >= 0 ? preferredY : (screenH - panelH) / 2;
        panelY = Math.max(8, Math.min(y, screenH - panelH - 8));

        int left = panelX + 10;
        y = panelY + 24;
        int symbolW = 44;
        // The name box takes the width left after the 44-pixel symbol box and a 6-pixel gap; each
        // field sits 10 pixels below its row start, leaving room for the label drawn by
        // extractPanel.
        nameBox = add(new EditBox(font, left, y + 10, inner - symbolW - 6, FIELD_HEIGHT,
                Component.translatable("screen.voxymapaddon.waypoint.field.name")));
        nameBox.setMaxLength(NAME_MAX_LENGTH);
        nameBox.setValue(name);
        symbolX = left + inner - symbolW;
        symbolBox = add(new EditBox(font, symbolX, y + 10, symbolW, FIELD_HEIGHT,
                Component.translatable("screen.voxymapaddon.waypoint.field.symbol")));
        symbolBox.setMaxLength(2);
        symbolBox.setValue(symbol);
        // The symbol hint shows the initial derived from the name, and the responder below keeps
        // both the name field and this hint in step as the user types.
        symbolBox.setHint(Component.literal(WaypointText.initial(name)));
        symbolBox.setTooltip(Tooltip.create(Component.translatable("screen.voxymapaddon.waypoint.field.symbol.tooltip")));
        nameBox.setResponder(value -> {
            name = value;
            symbolBox.setHint(Component.literal(WaypointText.initial(value)));
        });
        // Cursor at the end with the highlight anchored at 0 selects the whole name, so typing
        // replaces the default.
        if (selectNameOnFocus) {
            nameBox.moveCursorToEnd(false);
            nameBox.setHighlightPos(0);
        }

        y += 10 + FIELD_HEIGHT + ROW_GAP;
        coordinatesLabelY = y;
        // Three equal boxes with two 4-pixel gaps: inner 300 gives (300 - 8) / 3 = 97 each.
        int fieldW = (inner - 2 * 4) / 3;
        xBox = add(coordinateBox(font, left, y + 10, fieldW, "x", xText));
        yBox = add(coordinateBox(font, left + fieldW + 4, y + 10, fieldW, "y", yText));
        zBox = add(coordinateBox(font, left + 2 * (fieldW + 4), y + 10, fieldW, "z", zText));
        y += 10 + FIELD_HEIGHT + ROW_GAP;
        colorLabelY = y;
        y += 12;

        for (int i = 0; i < palette.length; i++) {
            int swatchColor = palette[i];
            int x = left + (i % columns) * (SWATCH_SIZE + SWATCH_GAP);
            int sy = y + (i / columns) * (SWATCH_SIZE + SWATCH_GAP);
            // Each swatch is labelled with its colour as six hex digits, ignoring the top byte;
            // pressing it only sets color, and the highlight is drawn later by extractOverlay.
            Button swatch = add(Button.builder(Component.literal(String.format(Locale.ROOT, "#%06X",
                            swatchColor & 0x00_FFFFFF)), pressed -> color = swatchColor)
                    .bounds(x, sy, SWATCH_SIZE, SWATCH_SIZE).build());
            swatches.add(swatch);
            swatchColors.add(swatchColor);
        }
        y += paletteRows * (SWATCH_SIZE + SWATCH_GAP);

        // Cycles the display mode and refreshes the label and tooltip on the pressed button, since
        // it was built with the old ones.
        Button displayButton = add(Button.builder(displayLabel(), pressed -> {
            display = display.next();
            pressed.setMessage(displayLabel());
            pressed.setTooltip(displayTooltip());
        }).bounds(left, y, inner, FIELD_HEIGHT).build());
        displayButton.setTooltip(displayTooltip());
        y += FIELD_HEIGHT + ROW_GAP;

        if (existing == null) {
            // Toggling temporary on disables the share button and toggling it off re-enables it;
            // submit ignores shared for temporary waypoints.
            add(Button.builder(temporaryLabel(), pressed -> {
                temporary = !temporary;
                pressed.setMessage(temporaryLabel());
                if (sharedButton != null) {
                    sharedButton.active = !temporary;
                }
            }).bounds(left, y, inner, FIELD_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable("screen.voxymapaddon.waypoint.temporary.tooltip")))
                    .build());
            y += FIELD_HEIGHT + ROW_GAP;
            if (shareControl) {
                sharedButton = add(Button.builder(sharedLabel(), pressed -> {
                    shared = !shared;
                    pressed.setMessage(sharedLabel());
                }).bounds(left, y, inner, FIELD_HEIGHT).build());
                // Matches the current temporary state, since the form may be rebuilt after
                // temporary was toggled.
                sharedButton.active = !temporary;
                y += FIELD_HEIGHT + ROW_GAP;
            }
        }
        messageY = y + 2;
        y += messageH;

        // Teleport gets a button only when canTeleport holds at layout time; the buttons share the
        // width, e.g. inner 300 with three buttons gives (300 - 12) / 3 = 96 each.
        boolean teleport = canTeleport();
        int gap = 6;
        int buttons = teleport ? 3 : 2;
        int buttonW = (inner - gap * (buttons - 1)) / buttons;
        add(Button.builder(Component.translatable("screen.voxymapaddon.waypoint.save"), button -> submit())
                .bounds(left, y, buttonW, FIELD_HEIGHT).build());
        if (teleport) {
            add(Button.builder(Component.translatable("screen.voxymapaddon.waypoint.teleport"), button -> teleport())
                    .bounds(left + buttonW + gap, y, buttonW, FIELD_HEIGHT).build());
        }
        // Cancel sits after save, or after teleport when that is shown.
        add(Button.builder(Component.translatable("gui.cancel"), button -> listener.cancelled())
                .bounds(left + buttonW + gap + (teleport ? buttonW + gap : 0), y, buttonW, FIELD_HEIGHT).build());
        // Returns a copy so callers cannot change the list that owns and typing check.
        return List.copyOf(widgets);
    }

    public List<AbstractWidget> widgets() {
        return List.copyOf(widgets);
    }

    public EditBox nameBox() {
        return nameBox;
    }

    public boolean owns(GuiEventListener listener) {
        // Only widgets from the latest layout count.
        return listener instanceof AbstractWidget widget && widgets.contains(widget);
    }

    public boolean typing(GuiEventListener focused) {
        // Tells text entry in this form apart from focus on its buttons or on foreign widgets.
        return focused instanceof EditBox && owns(focused);
    }

    public boolean contains(double x, double y) {
        // Half-open bounds test against the panel recorded by the last layout.
        return x >= panelX && x < panelX + panelW && y >= panelY && y < panelY + panelH;
    }

    /** Moves the anchor position and resets the coordinate fields to it; name and symbol are kept. */
    public void moveTo(double x, double y, double z) {
        // Rewrites the boxes too when they exist, so a host can move the form without rebuilding
        // it; the error is cleared since the old coordinates no longer apply.
        anchorX = x;
        anchorY = y;
        anchorZ = z;
        xText = blockText(x);
        yText = blockText(y);
        zText = blockText(z);
        if (xBox != null) {
            xBox.setValue(xText);
            yBox.setValue(yText);
            zBox.setValue(zText);
        }
        error = null;
    }

    /** Returns the stored position, replacing a coordinate only when the user typed over it. */
    public double[] previewPosition() {
        // Reads the boxes when laid out, else the stored text. If any axis fails to parse, the
        // whole anchor is returned. Otherwise an axis still naming the anchor's block keeps the
        // exact anchor, and a changed axis becomes the typed block, centred by +0.5 on X and Z but
        // whole on Y: anchor 10.3 with 10 typed stays 10.3, with 12 typed becomes 12.5.
        Integer typedX = WaypointText.parseCoordinate(xBox == null ? xText : xBox.getValue());
        Integer typedY = WaypointText.parseCoordinate(yBox == null ? yText : yBox.getValue());
        Integer typedZ = WaypointText.parseCoordinate(zBox == null ? zText : zBox.getValue());
        return typedX == null || typedY == null || typedZ == null
                ? new double[] {anchorX, anchorY, anchorZ}
                : new double[] {sameBlock(anchorX, typedX) ? anchorX : typedX + 0.5, sameBlock(anchorY, typedY)
                ? anchorY : typedY, sameBlock(anchorZ, typedZ) ? anchorZ : typedZ + 0.5};
    }

    public void submit() {
        // Copies typed text first so validation sees the boxes' current contents.
        keepValues();
        String trimmedName = name.trim();
        if (trimmedName.isEmpty()) {
            error = Component.translatable("screen.voxymapaddon.waypoint.error.name");
            return;
        }
        Integer typedX = WaypointText.parseCoordinate(xText);
        Integer typedY = WaypointText.parseCoordinate(yText);
        Integer typedZ = WaypointText.parseCoordinate(zText);
        // All three must parse here, because previewPosition would otherwise fall back to the
        // anchor without an error.
        if (typedX == null || typedY == null || typedZ == null) {
            error = Component.translatable("screen.voxymapaddon.waypoint.error.coordinates");
            return;
        }
        double[] position = previewPosition();

        WaypointManager.Waypoint saved;
        if (existing != null) {
            // update reports only success, so the listener is handed the existing waypoint object
            // the form was given.
            boolean updated = WaypointManager.update(worldId, existing.id(), trimmedName,
                    position[0], position[1], position[2], color);
            saved = updated ? existing : null;
        } else if (temporary) {
            saved = WaypointManager.addTemporary(worldId, trimmedName, position[0], position[1], position[2], color);
        } else {
            saved = WaypointManager.add(worldId, trimmedName, position[0], position[1], position[2], color, shared);
        }
        // Symbol and display are stored under the saved id only after a successful save; on
        // failure the form stays open showing the error.
        if (saved == null) {
            error = Component.translatable("screen.voxymapaddon.waypoint.error.save");
        } else {
            WaypointPrefs.setSymbol(saved.id(), symbol);
            WaypointPrefs.setDisplay(saved.id(), display);
            listener.saved(saved);
        }
    }

    /** Draws the translucent form body before the caller renders its widgets. */
    public void extractPanel(GuiGraphicsExtractor graphics, Font font) {
        // The vanilla style draws a popup frame with its own separator; the other draws a rounded
        // dark panel with a header strip. Both put the labels at the rows recorded by layout,
        // above each field.
        UiStyle style = UiStyles.current();
        if (style.vanilla()) {
            style.popup(graphics, panelX, panelY, panelW, panelH, 1.0f);
            graphics.text(font, title(), panelX + 10, panelY + 8, 0xFFFFFFFF);
            style.headerSeparator(graphics, panelX + 4, panelY + 21, panelW - 8, 1.0f);
            int x = panelX + 10;
            int muted = 0xFFA0A0A0;
            graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.name"), x, panelY + 25, muted);
            graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.symbol"), symbolX, panelY + 25, muted);
            graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.coordinates"), x, coordinatesLabelY, muted);
            graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.color"), x, colorLabelY, muted);
            return;
        }
        Shape.fill(graphics, panelX, panelY, panelW, panelH, 6.0f, 0xF0121215);
        Shape.stroke(graphics, panelX, panelY, panelW, panelH, 6.0f, 1.0f, 0x40FFFFFF);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 22, 0xF01A1A20);
        graphics.fill(panelX, panelY + 22, panelX + panelW, panelY + 23, 0x24FFFFFF);
        graphics.text(font, title(), panelX + 10, panelY + 7, 0xFFE8E8EC);
        int x = panelX + 10;
        int muted = 0xFF9A9AA6;
        graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.name"), x, panelY + 25, muted);
        graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.symbol"),
                symbolX, panelY + 25, muted);
        graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.coordinates"),
                x, coordinatesLabelY, muted);
        graphics.text(font, Component.translatable("screen.voxymapaddon.waypoint.field.color"), x, colorLabelY, muted);
    }

    /** Draws decorations after vanilla has rendered the form widgets. */
    public void extractOverlay(GuiGraphicsExtractor graphics, Font font) {
        // Draws each swatch's frame, colour fill and selection ring on top of the swatch buttons;
        // selection compares with color exactly, so a colour outside the palette marks no swatch.
        for (int i = 0; i < swatches.size(); i++) {
            Button swatch = swatches.get(i);
            int value = swatchColors.get(i);
            int sx = swatch.getX();
            int sy = swatch.getY();
            boolean selected = value == color;
            boolean hovered = swatch.isHoveredOrFocused();
            if (UiStyles.current().vanilla()) {
                UiStyles.current().labelButton(graphics, font, sx, sy, SWATCH_SIZE, SWATCH_SIZE, "", hovered ? 1.0f : 0.0f, true, 1.0f);
                // ORing in the top byte makes the fill opaque whatever the palette stores there.
                graphics.fill(sx + 3, sy + 3, sx + SWATCH_SIZE - 3, sy + SWATCH_SIZE - 3, value | 0xFF000000);
                if (selected) {
                    // White ring around the selected colour.
                    int white = 0xFFFFFFFF;
                    graphics.fill(sx + 2, sy + 2, sx + SWATCH_SIZE - 2, sy + 3, white);
                    graphics.fill(sx + 2, sy + SWATCH_SIZE - 3, sx + SWATCH_SIZE - 2, sy + SWATCH_SIZE - 2, white);
                    graphics.fill(sx + 2, sy + 3, sx + 3, sy + SWATCH_SIZE - 3, white);
                    graphics.fill(sx + SWATCH_SIZE - 3, sy + 3, sx + SWATCH_SIZE - 2, sy + SWATCH_SIZE - 3, white);
                }
            } else {
                Shape.fill(graphics, sx, sy, SWATCH_SIZE, SWATCH_SIZE, 3.0f,
                        selected ? Ui.withAlpha(0xFF4FA3FF, 0.35f) : hovered ? 0x14FFFFFF : 0x10FFFFFF);
                Shape.stroke(graphics, sx, sy, SWATCH_SIZE, SWATCH_SIZE, 3.0f, 1.0f,
                        selected ? 0xFF4FA3FF : hovered ? 0x40FFFFFF : Ui.withAlpha(0x40FFFFFF, 0.6f));
                Shape.fill(graphics, sx + 3, sy + 3, SWATCH_SIZE - 6, SWATCH_SIZE - 6, 3.0f, value);
                if (selected) {
                    Shape.stroke(graphics, sx + 3, sy + 3, SWATCH_SIZE - 6, SWATCH_SIZE - 6, 3.0f, 1.0f, 0xFFFFFFFF);
                }
            }
        }

        Component message = error != null ? error : hint;
        if (message != null) {
            int y = messageY;
            List<FormattedCharSequence> lines = font.split(message, panelW - 20);
            for (int i = 0; i < Math.min(MESSAGE_LINES, lines.size()); i++) {
                graphics.text(font, lines.get(i), panelX + 10, y,
                        UiStyles.current().vanilla() ? (error != null ? 0xFFFF5555 : 0xFFA0A0A0)
                                : error != null ? 0xFFE05B4A : 0xFF787885);
                y += 11;
            }
        }
    }

    private <T extends AbstractWidget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    private void keepValues() {
        // Runs only after a layout, when all five boxes exist; clearing selectNameOnFocus stops
        // later layouts from selecting the name again.
        if (nameBox != null) {
            name = nameBox.getValue();
            symbol = symbolBox.getValue();
            xText = xBox.getValue();
            yText = yBox.getValue();
            zText = zBox.getValue();
            selectNameOnFocus = false;
        }
    }

    private EditBox coordinateBox(Font font, int x, int y, int width, String axis, String value) {
        EditBox box = new EditBox(font, x, y, width, FIELD_HEIGHT, Component.literal(axis.toUpperCase(Locale.ROOT)));
        box.setMaxLength(9);
        box.setValue(value);
        box.setHint(Component.literal(axis.toUpperCase(Locale.ROOT)));
        return box;
    }

    private Component displayLabel() {
        return Component.translatable("screen.voxymapaddon.waypoint.display",
                Component.translatable(display.translationKey()));
    }

    private Tooltip displayTooltip() {
        return Tooltip.create(Component.translatable(display.tooltipTranslationKey()));
    }

    private Component temporaryLabel() {
        return Component.translatable(temporary ? "screen.voxymapaddon.waypoint.temporary.on"
                : "screen.voxymapaddon.waypoint.temporary.off")
                .withStyle(temporary ? ChatFormatting.YELLOW : ChatFormatting.WHITE);
    }

    private Component sharedLabel() {
        return Component.translatable(shared ? "screen.voxymapaddon.waypoint.share.shared"
                : "screen.voxymapaddon.waypoint.share.local")
                .withStyle(shared ? ChatFormatting.GREEN : ChatFormatting.WHITE);
    }

    private boolean canTeleport() {
        // Teleport needs a player and a connection, the form's world to equal
        // MinimapRenderer.currentWorldId, and TeleportCommand to report it available.
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.player != null && minecraft.getConnection() != null
                && worldId.equals(MinimapRenderer.currentWorldId(minecraft))
                && TeleportCommand.available(minecraft);
    }

    private void teleport() {
        // Sends the typed block coordinates directly, not previewPosition; a parse failure or a
        // false result from send shows the coordinates error and keeps the form open.
        keepValues();
        Integer x = WaypointText.parseCoordinate(xText);
        Integer y = WaypointText.parseCoordinate(yText);
        Integer z = WaypointText.parseCoordinate(zText);
        Minecraft minecraft = Minecraft.getInstance();
        if (x == null || y == null || z == null || !TeleportCommand.send(minecraft, x, y, z)) {
            error = Component.translatable("screen.voxymapaddon.waypoint.error.coordinates");
        } else {
            listener.teleported();
        }
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String blockText(double value) {
        // Floors rather than truncates, so -0.5 gives -1, the block that contains the point.
        return Integer.toString((int) Math.floor(value));
    }

    private static boolean sameBlock(double original, int typed) {
        // Uses the same floor as blockText, so an untouched field always matches its anchor.
        return (int) Math.floor(original) == typed;
    }

    public interface Listener {
        void saved(WaypointManager.Waypoint waypoint);

        void cancelled();

        void teleported();
    }
}
