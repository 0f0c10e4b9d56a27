/*
 * Lists the current world's waypoints, plus foreign entries that DimensionLinks supplies with a
 * source dimension, as scrollable rows with Edit, Share, Visibility and Delete buttons. init
 * builds every widget and one Row per filtered, sorted waypoint. Typing in the search box,
 * toggling the sort or confirming a delete calls rebuildWidgets, which runs init again; query,
 * scroll, pendingDeleteId and status live in fields, so they carry through the rebuild. Scrolling
 * never recreates widgets: layoutRows moves each row's buttons to the scrolled position and hides
 * those not fully inside the viewport. The render pass draws row text under a scissor before the
 * widgets, and Edit, Add here and Import open child screens, passing this screen as their parent.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.DimensionLinks;
import dev.meldario.voxymapaddon.client.map.WaypointChatShare;
import dev.meldario.voxymapaddon.client.map.WaypointDisplay;
import dev.meldario.voxymapaddon.client.map.WaypointLabels;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.map.WaypointPrefs;
import dev.meldario.voxymapaddon.client.map.WaypointText;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Waypoint list with scrollable rows, a Sort toggle (nearest or alphabetical), an
 * "Add here" toolbar action, and two-step delete.
 */
public final class WaypointListScreen extends Screen {

    /**
     * Sort order for the list; the toolbar button flips between the two values.
     */
    public static enum Sort {
        DISTANCE("screen.voxymapaddon.waypoints.sort.distance"),
        NAME("screen.voxymapaddon.waypoints.sort.name");

        private final String translationKey;

        Sort(String translationKey) { this.translationKey = translationKey; }
    }

    /**
     * Vertical layout in pixels: the title bar and toolbar stack above the row viewport and the
     * footer sits below it. A row is 30 tall with its 20-tall buttons centred, so each button sits
     * 5 pixels below the row's top.
     */
    private static final int TITLE_BAR_HEIGHT = 28;
    private static final int TOOLBAR_HEIGHT = 28;
    private static final int FOOTER_HEIGHT = 36;
    private static final int ROW_HEIGHT = 30;
    private static final int CONTROL_HEIGHT = 20;
    private static final int MAX_CONTENT_WIDTH = 520;
    private static final int SIDE_GUTTER = 16;
    /**
     * One wheel notch scrolls exactly one row.
     */
    private static final int SCROLL_STEP = ROW_HEIGHT;
    private static final int ICON_SIZE = 16;

    /**
     * Static, so the chosen order outlives this instance and every new WaypointListScreen starts
     * with the last order picked.
     */
    private static Sort sort = Sort.DISTANCE;

    /**
     * Pairs the stored waypoint with the copy shown here. original supplies the id used for prefs,
     * editing, sharing and removal; local supplies the name, coordinates and icon used for search,
     * sorting, distance and drawing. For the world's own waypoints both are the same object.
     * source is null for own waypoints and names the other dimension for foreign ones, and worldId
     * is the world that owns original.
     */
    private record Listed(
        WaypointManager.Waypoint original,
        WaypointManager.Waypoint local,
        String worldId,
        WaypointText.Dimension source
    ) {
    }

    private final Screen parent;
    private final String worldId;
    private final List<Row> rows = new ArrayList<>();

    private EditBox searchBox;
    private String query = "";
    /**
     * Id of the waypoint whose Delete button is armed; a second click on that same row removes it.
     * It is kept across rebuilds, so the red confirm label reappears after a search change.
     */
    private String pendingDeleteId;
    /**
     * Last action message drawn in the footer; it stays until another share or delete replaces it.
     */
    private Component status;

    /**
     * Layout values computed in init from the window size; row tops are stored relative to the
     * viewport, and scroll is subtracted when positioning.
     */
    private int contentLeft;
    private int contentWidth;
    private int viewportTop;
    private int viewportBottom;
    /**
     * contentHeight is rows times ROW_HEIGHT. totalWaypoints counts waypoints before filtering,
     * which lets the empty state tell "no matches" from "no waypoints".
     */
    private int contentHeight;
    private int scroll;
    private int totalWaypoints;

    public WaypointListScreen(Screen parent, String worldId) {
        super(Component.translatable("screen.voxymapaddon.waypoints.title"));
        this.parent = parent;
        this.worldId = worldId;
    }

    @Override
    protected void init() {
        // init runs again on every rebuild and resize, so rows is emptied here to stay in step
        // with the freshly built widget list.
        this.rows.clear();
        // Content is centred and capped at 520 wide; a 400-wide window, for example, gives
        // min(520, 368) = 368 wide, starting at x = 16.
        this.contentWidth = Math.min(MAX_CONTENT_WIDTH, this.width - SIDE_GUTTER * 2);
        this.contentLeft = (this.width - this.contentWidth) / 2;
        this.viewportTop = TITLE_BAR_HEIGHT + TOOLBAR_HEIGHT + 4;
        this.viewportBottom = this.height - FOOTER_HEIGHT;

        int toolbarY = TITLE_BAR_HEIGHT + 4;
        // Toolbar widths split the content: at 368 wide, sort and add get 73 each and import gets
        // 61. The search box takes the rest minus three 4-pixel gaps: 368 - 207 - 12 = 149.
        int sortW = Math.min(110, this.contentWidth / 5);
        int addW = Math.min(110, this.contentWidth / 5);
        int importW = Math.min(90, this.contentWidth / 6);
        int searchW = this.contentWidth - sortW - addW - importW - 12;

        this.searchBox = this.addRenderableWidget(new EditBox(
            this.font,
            this.contentLeft,
            toolbarY,
            searchW,
            CONTROL_HEIGHT,
            Component.translatable("screen.voxymapaddon.objects.search")
        ));
        this.searchBox.setHint(Component.translatable("screen.voxymapaddon.objects.search"));
        // Restores the typed query after a rebuild. The responder is attached afterwards, so this
        // restore triggers nothing, and its equality check means only a real change of text causes
        // another rebuild.
        this.searchBox.setValue(this.query);
        this.searchBox.setResponder(value -> {
            if (!value.equals(this.query)) {
                this.query = value;
                // Rebuilding replaces the search box, so focus is handed to the new one to let
                // typing continue.
                this.rebuildRowsKeepingSearchFocus();
            }
        });

        this.addRenderableWidget(Button.builder(this.sortLabel(), button -> {
            sort = sort == Sort.DISTANCE ? Sort.NAME : Sort.DISTANCE;
            this.rebuildRowsKeepingSearchFocus();
        }).bounds(this.contentLeft + searchW + 4, toolbarY, sortW, CONTROL_HEIGHT).build());

        Button add = this.addRenderableWidget(Button.builder(
            Component.translatable("screen.voxymapaddon.waypoints.add_here"),
            button -> this.openAddHere()
        ).bounds(this.contentLeft + searchW + sortW + 8, toolbarY, addW, CONTROL_HEIGHT).build());

        Button importButton = this.addRenderableWidget(Button.builder(
            Component.translatable("screen.voxymapaddon.import.open"),
            button -> {
                if (this.minecraft != null) {
                    this.minecraft.setScreenAndShow(new WaypointImportScreen(this, this.worldId));
                }
            }
        ).bounds(this.contentLeft + this.contentWidth - importW, toolbarY, importW, CONTROL_HEIGHT)
            .tooltip(Tooltip.create(Component.translatable("screen.voxymapaddon.import.tooltip"))).build());
        // Import needs a target world; Add here also needs a player to take its position from.
        importButton.active = this.worldId != null;

        add.active = this.worldId != null && this.minecraft != null && this.minecraft.player != null;

        this.addRenderableWidget(Button.builder(
            Component.translatable("gui.done"),
            button -> this.onClose()
        ).bounds(this.width / 2 - 100, this.height - 28, 200, CONTROL_HEIGHT).build());

        // Own waypoints come first with no source, then foreign ones; with no world id the list
        // stays empty.
        List<Listed> waypoints = new ArrayList<>();
        if (this.worldId != null) {
            for (WaypointManager.Waypoint waypoint : WaypointManager.forWorld(this.worldId)) {
                waypoints.add(new Listed(waypoint, waypoint, this.worldId, null));
            }
            if (this.minecraft != null) {
                for (DimensionLinks.Foreign foreign : DimensionLinks.foreignWaypoints(this.minecraft)) {
                    waypoints.add(new Listed(foreign.original(), foreign.local(), foreign.sourceWorldId(), foreign.source()));
                }
            }
        }
        this.totalWaypoints = waypoints.size();

        // The four row buttons share about half the content width, each 40 to 60 wide with 4-pixel
        // gaps. At 368 wide, (184 - 12) / 4 = 43, so they start at 16 + 368 - 184 - 4 = 196.
        int buttonW = Math.max(40, Math.min(60, (this.contentWidth / 2 - 12) / 4));
        int buttonsLeft = this.contentLeft + this.contentWidth - (buttonW * 4 + 12) - 4;

        // top is the row's offset within the scrolled content. Buttons are created at y = 0 and
        // placed by layoutRows once all rows exist.
        int top = 0;
        for (Listed listed : this.sorted(this.filtered(waypoints))) {
            // Editability is decided per owning world. Read-only rows keep Share and Visibility
            // but disable Edit and Delete, with a tooltip saying why.
            boolean editable = WaypointManager.editable(listed.worldId(), listed.original());
            Button edit = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.voxymapaddon.objects.edit"),
                button -> this.openEdit(listed)
            ).bounds(buttonsLeft, 0, buttonW, CONTROL_HEIGHT).build());
            Button share = this.addRenderableWidget(Button.builder(
                Component.translatable("screen.voxymapaddon.waypoints.share"),
                button -> this.share(listed)
            ).bounds(buttonsLeft + buttonW + 4, 0, buttonW, CONTROL_HEIGHT)
                .tooltip(Tooltip.create(Component.translatable("screen.voxymapaddon.waypoints.share.tooltip"))).build());
            Button visibility = this.addRenderableWidget(Button.builder(
                this.visibilityLabel(listed.original()),
                button -> this.cycleVisibility(listed, button)
            ).bounds(buttonsLeft + (buttonW + 4) * 2, 0, buttonW, CONTROL_HEIGHT)
                .tooltip(this.visibilityTooltip(listed.original())).build());
            Button delete = this.addRenderableWidget(Button.builder(
                this.deleteLabel(listed.original()),
                button -> this.delete(listed)
            ).bounds(buttonsLeft + (buttonW + 4) * 3, 0, buttonW, CONTROL_HEIGHT).build());
            edit.active = editable;
            delete.active = editable;
            if (!editable) {
                Tooltip readOnly = Tooltip.create(Component.translatable("message.voxymapaddon.waypoint.read_only"));
                edit.setTooltip(readOnly);
                delete.setTooltip(readOnly);
            }
            this.rows.add(new Row(listed, top, edit, share, visibility, delete));
            top += ROW_HEIGHT;
        }
        this.contentHeight = top;
        // Re-clamps a scroll kept from before the rebuild, since filtering or deleting may have
        // shortened the content.
        this.scroll = this.clampScroll(this.scroll);
        this.layoutRows();
    }

    private void rebuildRowsKeepingSearchFocus() {
        this.rebuildWidgets();
        this.setFocused(this.searchBox);
    }

    private List<Listed> filtered(List<Listed> waypoints) {
        // Case-insensitive substring match on the displayed name after trimming; a blank query
        // returns the input list itself.
        String needle = this.query.trim().toLowerCase(Locale.ROOT);
        return needle.isEmpty()
            ? waypoints
            : waypoints.stream()
                .filter(listed -> listed.local().name().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private List<Listed> sorted(List<Listed> waypoints) {
        // Sorts a copy, because the filtered list may be the unmodifiable result of toList.
        // Distance order needs a player; without one the list falls back to name order even when
        // DISTANCE is selected.
        List<Listed> copy = new ArrayList<>(waypoints);
        Player player = this.minecraft == null ? null : this.minecraft.player;
        if (sort == Sort.DISTANCE && player != null) {
            copy.sort(Comparator.comparingDouble(listed -> distance(player, listed.local())));
        } else {
            copy.sort(Comparator.comparing(listed -> listed.local().name().toLowerCase(Locale.ROOT)));
        }
        return copy;
    }

    private static double distance(Player player, WaypointManager.Waypoint waypoint) {
        // Straight-line distance from the player to the waypoint's displayed coordinates.
        return Math.sqrt(player.distanceToSqr(waypoint.x(), waypoint.y(), waypoint.z()));
    }

    private Component sortLabel() {
        return Component.translatable(sort.translationKey);
    }

    private Component deleteLabel(WaypointManager.Waypoint waypoint) {
        // The armed row shows the red confirm label; every other row shows the plain delete label.
        return waypoint.id().equals(this.pendingDeleteId)
            ? Component.translatable("screen.voxymapaddon.waypoints.confirm_delete").withStyle(ChatFormatting.RED)
            : Component.translatable("screen.voxymapaddon.objects.delete");
    }

    private Component visibilityLabel(WaypointManager.Waypoint waypoint) {
        return Component.translatable(WaypointPrefs.display(waypoint.id()).shortTranslationKey());
    }

    private Tooltip visibilityTooltip(WaypointManager.Waypoint waypoint) {
        WaypointDisplay display = WaypointPrefs.display(waypoint.id());
        return Tooltip.create(Component.translatable(
            "screen.voxymapaddon.waypoint.display",
            Component.translatable(display.translationKey())
        ).append("\n")
            .append(Component.translatable(display.tooltipTranslationKey())).append("\n")
            .append(Component.translatable("screen.voxymapaddon.waypoints.display_cycle")));
    }

    private void cycleVisibility(Listed listed, Button button) {
        String id = listed.original().id();
        // Advances the display mode in prefs and relabels just this button, without a rebuild. The
        // hidden tag drawn by drawRow reads prefs each frame, so it updates as well.
        WaypointPrefs.setDisplay(id, WaypointPrefs.display(id).next());
        button.setMessage(this.visibilityLabel(listed.original()));
        button.setTooltip(this.visibilityTooltip(listed.original()));
    }

    private void delete(Listed listed) {
        WaypointManager.Waypoint waypoint = listed.original();
        // Second click on the armed row: disarm it, remove the waypoint from its owning world,
        // report it, and rebuild so the row disappears.
        if (waypoint.id().equals(this.pendingDeleteId)) {
            this.pendingDeleteId = null;
            WaypointManager.remove(listed.worldId(), waypoint.id());
            this.status = Component.translatable("screen.voxymapaddon.waypoints.deleted", waypoint.name());
            this.rebuildWidgets();
        } else {
            // First click arms this row and replaces any earlier armed row; every row is
            // relabelled so a previously armed button reverts.
            this.pendingDeleteId = waypoint.id();
            for (Row row : this.rows) {
                row.delete().setMessage(this.deleteLabel(row.listed().original()));
            }
        }
    }

    private void share(Listed listed) {
        WaypointManager.Waypoint waypoint = listed.original();
        // Foreign waypoints are shared with their source dimension attached, own ones without. The
        // result only sets the footer message.
        boolean sent = listed.source() == null
            ? WaypointChatShare.send(this.minecraft, waypoint)
            : WaypointChatShare.send(this.minecraft, waypoint, listed.source());
        this.status = sent
            ? Component.translatable("screen.voxymapaddon.waypoints.shared", waypoint.name())
            : Component.translatable("screen.voxymapaddon.waypoints.share_failed");
    }

    private void openEdit(Listed listed) {
        if (this.minecraft != null) {
            // Edits go to the world that owns the waypoint, using its stored rather than its
            // displayed copy.
            this.minecraft.setScreenAndShow(WaypointEditScreen.edit(this, listed.worldId(), listed.original()));
        }
    }

    private void openAddHere() {
        if (this.minecraft == null || this.minecraft.player == null || this.worldId == null) {
            return;
        }
        Player player = this.minecraft.player;
        // New waypoints are created in the current world at the player's exact position.
        this.minecraft.setScreenAndShow(WaypointEditScreen.create(
            this, this.worldId, player.getX(), player.getY(), player.getZ()));
    }

    private int viewportHeight() {
        // Floored at 1 so the scroll maths stays positive when the window is shorter than the
        // header and footer together.
        return Math.max(1, this.viewportBottom - this.viewportTop);
    }

    private int maxScroll() {
        // Zero when all rows fit, which also disables wheel scrolling and hides the scrollbar.
        return Math.max(0, this.contentHeight - this.viewportHeight());
    }

    private int clampScroll(int requested) {
        return Math.max(0, Math.min(this.maxScroll(), requested));
    }

    private void layoutRows() {
        for (Row row : this.rows) {
            // Screen y of the row's buttons: viewportTop 60, row top 90 and scroll 30, for
            // example, give 60 + 90 - 30 + 5 = 125. Buttons are hidden unless fully inside the
            // viewport, so a half-visible row shows its text but no buttons.
            int y = this.viewportTop + row.top() - this.scroll + (ROW_HEIGHT - CONTROL_HEIGHT) / 2;
            boolean inside = y >= this.viewportTop && y + CONTROL_HEIGHT <= this.viewportBottom;
            for (Button button : List.of(row.edit(), row.share(), row.visibility(), row.delete())) {
                button.setY(y);
                button.visible = inside;
            }
        }
    }

    private void scrollTo(int requested) {
        this.scroll = this.clampScroll(requested);
        this.layoutRows();
    }

    @Override
    public void setFocused(GuiEventListener focused) {
        super.setFocused(focused);
        if (focused == null) {
            return;
        }
        // Keeps a keyboard-focused row button in view. If its row starts above the viewport, it
        // scrolls up to the row's top; if the row ends below, it scrolls just far enough to show
        // it. For example, row top 270 with a 200-tall viewport at scroll 0 scrolls to 300 - 200 =
        // 100.
        for (Row row : this.rows) {
            if (row.edit() != focused && row.share() != focused && row.visibility() != focused && row.delete() != focused) {
                continue;
            }
            if (row.top() < this.scroll) {
                this.scrollTo(row.top());
            } else if (row.top() + ROW_HEIGHT > this.scroll + this.viewportHeight()) {
                this.scrollTo(row.top() + ROW_HEIGHT - this.viewportHeight());
            }
            return;
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // The vanilla style uses the standard screen background; the other style fills the whole
        // screen with a flat color.
        if (UiStyles.current().vanilla()) {
            super.extractBackground(graphics, mouseX, mouseY, partialTicks);
        } else {
            graphics.fill(0, 0, this.width, this.height, 0xB0000000);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Draws the header first, then rows clipped to the viewport, then the scrollbar and
        // status; super comes last so the widgets are drawn over the row backgrounds.
        boolean vanilla = UiStyles.current().vanilla();
        if (vanilla) {
            UiStyles.current().bigPanel(graphics, 0, TITLE_BAR_HEIGHT, this.width, this.viewportBottom - TITLE_BAR_HEIGHT, 1.0F);
            UiStyles.current().headerSeparator(graphics, 0, TITLE_BAR_HEIGHT - 2, this.width, 1.0F);
            UiStyles.current().footerSeparator(graphics, 0, this.viewportBottom, this.width, 1.0F);
            graphics.centeredText(this.font, this.title, this.width / 2, 9, 0xFFFFFFFF);
        } else {
            graphics.fill(0, 0, this.width, TITLE_BAR_HEIGHT, 0xF01A1A20);
            graphics.fill(0, TITLE_BAR_HEIGHT - 1, this.width, TITLE_BAR_HEIGHT, 0x24FFFFFF);
            graphics.centeredText(this.font, this.title, this.width / 2, 9, 0xFFE8E8EC);
        }

        graphics.enableScissor(0, this.viewportTop, this.width, this.viewportBottom);
        Player player = this.minecraft == null ? null : this.minecraft.player;
        for (Row row : this.rows) {
            int y = this.viewportTop + row.top() - this.scroll;
            // Any row that overlaps the viewport at all is drawn, and the scissor cuts off the
            // overflow.
            if (y + ROW_HEIGHT >= this.viewportTop && y <= this.viewportBottom) {
                this.drawRow(graphics, row, y, player);
            }
        }
        if (this.rows.isEmpty()) {
            this.drawEmptyState(graphics);
        }
        graphics.disableScissor();

        int maxScroll = this.maxScroll();
        if (maxScroll > 0) {
            int trackX = this.contentLeft + this.contentWidth + 6;
            int trackH = this.viewportHeight();
            // Thumb height is the visible share of the track, at least 18: a 200 track over 600 of
            // content gives 40000 / 600 = 66. Its offset scales with scroll, so at scroll 200 of
            // 400 it sits at 60 + 134 * 200 / 400 = 127.
            int thumbH = Math.max(18, trackH * trackH / Math.max(1, this.contentHeight));
            int thumbY = this.viewportTop + (trackH - thumbH) * this.scroll / maxScroll;
            if (vanilla) {
                UiStyles.current().scrollbar(graphics, trackX, this.viewportTop, this.viewportTop + trackH, thumbY, thumbH, 1.0F);
            } else {
                graphics.fill(trackX, this.viewportTop, trackX + 2, this.viewportTop + trackH, 0x18FFFFFF);
                graphics.fill(trackX, thumbY, trackX + 2, thumbY + thumbH, 0x50FFFFFF);
            }
        }

        if (this.status != null) {
            graphics.text(this.font, this.status, this.contentLeft, this.height - FOOTER_HEIGHT + 4,
                vanilla ? 0xFF55FF55 : 0xFF4FA3FF);
        }

        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
    }

    private void drawRow(GuiGraphicsExtractor graphics, Row row, int y, Player player) {
        // Drawing uses the local copy, while hidden state is looked up by the original id.
        WaypointManager.Waypoint waypoint = row.waypoint();
        boolean vanilla = UiStyles.current().vanilla();
        boolean foreign = row.listed().source() != null;
        if (vanilla) {
            graphics.fill(this.contentLeft, y, this.contentLeft + this.contentWidth, y + ROW_HEIGHT - 2, 0xFF000000);
            graphics.outline(this.contentLeft, y, this.contentWidth, ROW_HEIGHT - 2, 0xFF808080);
        } else {
            Shape.fill(graphics, this.contentLeft, y, this.contentWidth, ROW_HEIGHT - 2, 3.0F, 0xF0121215);
            Shape.stroke(graphics, this.contentLeft, y, this.contentWidth, ROW_HEIGHT - 2, 3.0F, 1.0F, 0x40FFFFFF);

            // The accent bar takes the first match: foreign, then temporary, then shared, then the
            // default.
            int barColor = foreign ? 0xFF9B7FE0
                : waypoint.temporary() ? 0xFFE0B341
                : waypoint.shared() ? 0xFF57C97A
                : 0xFF4FA3FF;
            graphics.fill(this.contentLeft, y + 2, this.contentLeft + 2, y + ROW_HEIGHT - 4, barColor);
        }

        int iconX = this.contentLeft + 8;
        int iconY = y + (ROW_HEIGHT - 2 - ICON_SIZE) / 2;
        WaypointIcons.draw(
            graphics,
            this.font,
            iconX,
            iconY,
            ICON_SIZE,
            waypoint.color(),
            waypoint.initial(),
            foreign ? WaypointIcons.OTHER_DIMENSION_ALPHA : 0xFF
        );

        int textX = iconX + ICON_SIZE + 8;
        // Text ends 8 pixels left of the Edit button, so it never runs under the row buttons.
        int textRight = row.edit().getX() - 8;
        boolean hidden = WaypointPrefs.hidden(row.listed().original().id());
        // A row gets one tag at most, and the first match wins: hidden, then the source
        // dimension's name for foreign rows, then temporary, then shared. An empty string means no
        // tag.
        String tag = hidden
            ? Component.translatable("screen.voxymapaddon.waypoints.tag.hidden").getString()
            : foreign
            ? WaypointLabels.dimensionName(row.listed().source())
            : waypoint.temporary()
            ? Component.translatable("screen.voxymapaddon.waypoints.tag.temporary").getString()
            : waypoint.shared()
            ? Component.translatable("screen.voxymapaddon.waypoints.tag.shared").getString()
            : "";
        int tagWidth = tag.isEmpty() ? 0 : this.font.width(tag) + 6;
        // The name is shortened to leave room for the tag plus a 6-pixel gap; the tag is then
        // drawn right after the shortened name's actual width.
        graphics.text(this.font, this.fit(waypoint.name(), textRight - textX - tagWidth), textX, y + 5,
            vanilla ? hidden ? 0xFF707070 : 0xFFFFFFFF : hidden ? 0xFF55555F : 0xFFE8E8EC);
        if (!tag.isEmpty()) {
            int nameWidth = this.font.width(this.fit(waypoint.name(), textRight - textX - tagWidth));
            int tagColor = vanilla
                ? hidden ? 0xFF707070 : foreign ? 0xFFAAAAAA : waypoint.temporary() ? 0xFFFFFF55 : 0xFF55FF55
                : hidden ? 0xFF55555F : foreign ? 0xFF9B7FE0 : waypoint.temporary() ? 0xFFE0B341 : 0xFF57C97A;
            graphics.text(this.font, tag, textX + nameWidth + 6, y + 5, tagColor);
        }

        // Coordinates are floored to block positions, so -3.5 shows as -4; the distance is
        // appended only when a player exists.
        String detail = (int) Math.floor(waypoint.x()) + ", "
            + (int) Math.floor(waypoint.y()) + ", "
            + (int) Math.floor(waypoint.z());
        if (player != null) {
            detail += "  \u00B7  " + WaypointLabels.distanceText(distance(player, waypoint));
        }
        graphics.text(this.font, this.fit(detail, textRight - textX), textX, y + 16,
            vanilla ? 0xFFA0A0A0 : 0xFF787885);
    }

    private void drawEmptyState(GuiGraphicsExtractor graphics) {
        int centerY = (this.viewportTop + this.viewportBottom) / 2;
        // No rows but some waypoints means the search filtered everything out, so the hint about
        // adding waypoints appears only when there are none at all.
        boolean filtering = this.totalWaypoints > 0;
        Component headline = Component.translatable(filtering
            ? "screen.voxymapaddon.objects.empty"
            : "screen.voxymapaddon.waypoints.empty");
        boolean vanilla = UiStyles.current().vanilla();
        graphics.centeredText(this.font, headline, this.width / 2, centerY - 10,
            vanilla ? 0xFFFFFFFF : 0xFFE8E8EC);
        if (!filtering) {
            graphics.centeredText(this.font,
                Component.translatable("screen.voxymapaddon.waypoints.empty_hint"),
                this.width / 2, centerY + 4, vanilla ? 0xFFA0A0A0 : 0xFF787885);
        }
    }

    /**
     * Shortens text to fit maxWidth by dropping trailing characters one at a time until the text
     * plus "..." fits. If no characters fit, only "..." remains, and a width of zero or less
     * yields an empty string.
     */
    private String fit(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "...";
        int end = text.length();
        while (end > 0 && this.font.width(text.substring(0, end) + ellipsis) > maxWidth) {
            end--;
        }
        return text.substring(0, end) + ellipsis;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With nothing to scroll, or no vertical movement, the event goes to the default handling.
        if (scrollY == 0.0 || this.maxScroll() == 0) {
            return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }
        // Only the wheel's direction counts: any upward movement scrolls up one row, clamped at
        // the ends.
        this.scrollTo(this.scroll - (int) Math.signum(scrollY) * SCROLL_STEP);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // N (scancode 17) pages down and K (14) pages up, one viewport height each, clamped by scrollTo.
        if (key == 17) {
            this.scrollTo(this.scroll + this.viewportHeight());
            return true;
        }
        if (key == 14) {
            this.scrollTo(this.scroll - this.viewportHeight());
            return true;
        }
        // Other keys use the default screen handling, where Escape leads to onClose.
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Done and Escape both return to the parent screen.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the list is open.
        return false;
    }

    /**
     * top is the row's offset in the content before scrolling; waypoint() gives the local,
     * displayed copy.
     */
    private record Row(Listed listed, int top, Button edit, Button share, Button visibility, Button delete) {
        WaypointManager.Waypoint waypoint() {
            return this.listed.local();
        }
    }
}
