/*
 * Starts an asynchronous scan of the game directory once and polls it each tick. When the scan
 * finishes, its result goes to WaypointImport.rank with the current server address and dimension.
 * The screen then rebuilds so init can create one row, with an import button, per result. init
 * lays rows out at content-relative offsets, and layoutRows maps those offsets into the scrolled
 * viewport; scrolling calls it again. Entries already imported are kept across rebuilds so their
 * buttons stay disabled and relabelled. Drawing clips rows to the viewport and switches between a
 * vanilla look and a flat look according to the current UI style.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.WaypointChatShare;
import dev.meldario.voxymapaddon.client.map.WaypointImport;
import dev.meldario.voxymapaddon.client.map.WaypointLabels;
import dev.meldario.voxymapaddon.client.map.WaypointText;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;

/**
 * Imports waypoints from other mods' saved data (Xaero's / JourneyMap) into the current world.
 * Found data is ranked against the current server and dimension.
 */
public final class WaypointImportScreen extends Screen {
    private static final int TITLE_BAR_HEIGHT = 28;
    private static final int FOOTER_HEIGHT = 36;
    private static final int ROW_HEIGHT = 28;
    private static final int CONTROL_HEIGHT = 20;
    private static final int MAX_CONTENT_WIDTH = 520;
    private static final int SCROLL_STEP = 28;

    private final Screen parent;
    private final String worldId;
    /**
     * Created on the first init and kept afterwards, so resizing or rebuilding does not start
     * another scan.
     */
    private CompletableFuture<List<WaypointImport.Found>> scan;
    /**
     * Stays empty until tick resolves the scan, so init creates no rows while loading.
     */
    private List<WaypointImport.Found> found = List.of();
    /**
     * Checked with contains, so it matches by the entries' equals. It outlives widget rebuilds, so
     * finished rows keep their done label.
     */
    private final List<WaypointImport.Found> imported = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private State state = State.LOADING;
    /**
     * Summary of the most recent import, drawn in the footer; null until the first import.
     */
    private Component status;

    private int contentLeft;
    private int contentWidth;
    private int viewportTop;
    private int viewportBottom;
    private int contentHeight;
    /**
     * Scroll offset in pixels. It survives init and is re-clamped there against the new content
     * height.
     */
    private int scroll;

    public WaypointImportScreen(Screen parent, String worldId) {
        super(Component.translatable("screen.voxymapaddon.import.title"));
        this.parent = parent;
        this.worldId = worldId;
    }

    @Override
    protected void init() {
        if (scan == null && minecraft != null) {
            scan = WaypointImport.scan(minecraft.gameDirectory.toPath());
        }
        rows.clear();
        contentWidth = Math.min(MAX_CONTENT_WIDTH, width - 32);
        contentLeft = (width - contentWidth) / 2;
        // The 20 pixels below the title bar hold the hint line drawn at y 34.
        viewportTop = TITLE_BAR_HEIGHT + 20;
        viewportBottom = height - FOOTER_HEIGHT;

        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 100, height - FOOTER_HEIGHT + 8, 200, CONTROL_HEIGHT).build());

        WaypointText.Dimension here = minecraft == null ? null : WaypointChatShare.currentDimension(minecraft);
        int top = 0;
        int buttonW = 90;
        for (WaypointImport.Found entry : found) {
            // Dimensions are compared by identity. Without a client, here is null, and only
            // entries whose dimension is also null count as same-dimension.
            boolean sameDimension = entry.dimension() == here;
            boolean done = imported.contains(entry);
            Button button = addRenderableWidget(Button.builder(
                            Component.translatable(done ? "screen.voxymapaddon.import.done" : "screen.voxymapaddon.import.button"),
                            b -> importFound(entry))
                    .bounds(contentLeft + contentWidth - buttonW - 4, 0, buttonW, CONTROL_HEIGHT).build());
            // Importing is allowed only into the current dimension, only once per entry, and only
            // when a world id was given.
            button.active = sameDimension && !done && worldId != null;
            if (!sameDimension) {
                button.setTooltip(Tooltip.create(Component.translatable(
                        "screen.voxymapaddon.import.other_dimension",
                        WaypointLabels.dimensionName(entry.dimension()))));
            }
            rows.add(new Row(entry, top, button));
            top += ROW_HEIGHT;
        }
        contentHeight = top;
        // Re-clamps scroll because the row count or viewport size may have changed. Example:
        // growing the window can lower maxScroll below the old offset.
        scroll = Math.clamp(scroll, 0, maxScroll());
        layoutRows();
    }

    @Override
    public void tick() {
        super.tick();
        // join runs only after isDone, so the tick never blocks. A failed scan throws from join as
        // a RuntimeException, and so would a failure inside rank; either way the state becomes
        // FAILED.
        if (state == State.LOADING && scan != null && scan.isDone()) {
            try {
                ServerData server = minecraft == null ? null : minecraft.getCurrentServer();
                WaypointText.Dimension here = minecraft == null ? null : WaypointChatShare.currentDimension(minecraft);
                found = WaypointImport.rank(scan.join(), server == null ? null : server.ip, here);
                state = State.READY;
            } catch (RuntimeException exception) {
                state = State.FAILED;
            }
            // Rebuilding reruns init, which now builds rows from found. After this the state is no
            // longer LOADING, so this branch runs once.
            rebuildWidgets();
        }
    }

    private void importFound(WaypointImport.Found entry) {
        if (worldId == null || minecraft == null || minecraft.player == null) {
            return;
        }
        WaypointImport.Result result = WaypointImport.importInto(worldId, entry.waypoints(), minecraft.player.getY());
        // The entry is marked as imported whatever counts come back, even if every waypoint was
        // skipped.
        imported.add(entry);
        status = Component.translatable("screen.voxymapaddon.import.result", result.imported(), result.skipped());
        rebuildWidgets();
    }

    private int maxScroll() {
        // Example: 5 rows give 140 pixels of content; with a 100-pixel viewport the maximum scroll
        // is 40.
        return Math.max(0, contentHeight - (viewportBottom - viewportTop));
    }

    private void layoutRows() {
        for (Row row : rows) {
            // The +4 places the 20-pixel button inside the 26 pixels a row is drawn with.
            int y = viewportTop + row.top() - scroll + 4;
            row.button().setY(y);
            // A button is shown only when it lies fully inside the viewport, so no button is
            // clickable where the row is clipped.
            row.button().visible = y >= viewportTop && y + CONTROL_HEIGHT <= viewportBottom;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0D && maxScroll() != 0) {
            // Only the sign of the wheel delta is used, so each event moves exactly one row
            // height. Scrolling up, a positive delta, reduces the offset.
            scroll = Math.clamp(scroll - (int) Math.signum(scrollY) * SCROLL_STEP, 0, maxScroll());
            layoutRows();
            return true;
        }
        // When there is nothing to scroll, the event goes on to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        if (UiStyles.current().vanilla()) {
            super.extractBackground(graphics, mouseX, mouseY, tickDelta);
        } else {
            graphics.fill(0, 0, width, height, 0xB0000000);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        boolean vanilla = UiStyles.current().vanilla();
        if (vanilla) {
            UiStyles.current().bigPanel(graphics, 0, TITLE_BAR_HEIGHT, width, viewportBottom - TITLE_BAR_HEIGHT, 1.0F);
            UiStyles.current().headerSeparator(graphics, 0, TITLE_BAR_HEIGHT - 2, width, 1.0F);
            UiStyles.current().footerSeparator(graphics, 0, viewportBottom, width, 1.0F);
            graphics.centeredText(font, title, width / 2, 9, 0xFFFFFFFF);
            graphics.text(font, Component.translatable("screen.voxymapaddon.import.where"), contentLeft, 34, 0xFFA0A0A0);
        } else {
            graphics.fill(0, 0, width, TITLE_BAR_HEIGHT, 0xF01A1A20);
            graphics.fill(0, TITLE_BAR_HEIGHT - 1, width, TITLE_BAR_HEIGHT, 0x24FFFFFF);
            graphics.centeredText(font, title, width / 2, 9, 0xFFE8E8EC);
            graphics.text(font, Component.translatable("screen.voxymapaddon.import.where"), contentLeft, 34, 0xFF9A9AA6);
        }

        // Rows that straddle the viewport edges are clipped here; the check below skips rows that
        // are entirely outside.
        graphics.enableScissor(0, viewportTop, width, viewportBottom);
        WaypointText.Dimension here = minecraft == null ? null : WaypointChatShare.currentDimension(minecraft);
        for (Row row : rows) {
            int y = viewportTop + row.top() - scroll;
            if (y + ROW_HEIGHT < viewportTop || y > viewportBottom) {
                continue;
            }
            WaypointImport.Found entry = row.found();
            boolean sameDimension = entry.dimension() == here;
            if (vanilla) {
                graphics.fill(contentLeft, y, contentLeft + contentWidth, y + ROW_HEIGHT - 2, 0xFF000000);
                if (sameDimension) {
                    graphics.outline(contentLeft, y, contentWidth, ROW_HEIGHT - 2, 0xFF808080);
                }
                // Any source other than XAERO is labelled JourneyMap.
                String vsource = entry.source() == WaypointImport.Source.XAERO ? "Xaero" : "JourneyMap";
                String vset = entry.set().isEmpty() ? "" : " / " + entry.set();
                graphics.text(font, vsource + "  " + entry.world() + vset, contentLeft + 8, y + 4,
                        sameDimension ? 0xFFFFFFFF : 0xFF707070);
                graphics.text(font, Component.translatable("screen.voxymapaddon.import.count",
                                entry.waypoints().size(), WaypointLabels.dimensionName(entry.dimension())),
                        contentLeft + 8, y + 15, 0xFFA0A0A0);
            } else {
                Shape.fill(graphics, contentLeft, y, contentWidth, ROW_HEIGHT - 2, 3.0F, 0xF0121215);
                Shape.stroke(graphics, contentLeft, y, contentWidth, ROW_HEIGHT - 2, 3.0F, 1.0F, 0x40FFFFFF);
                graphics.fill(contentLeft, y + 2, contentLeft + 2, y + ROW_HEIGHT - 4,
                        sameDimension ? 0xFF4FA3FF : 0x40FFFFFF);
                String source = entry.source() == WaypointImport.Source.XAERO ? "Xaero" : "JourneyMap";
                String set = entry.set().isEmpty() ? "" : " / " + entry.set();
                graphics.text(font, source + "  " + entry.world() + set, contentLeft + 8, y + 4,
                        sameDimension ? 0xFFE8E8EC : 0xFF55555F);
                graphics.text(font, Component.translatable("screen.voxymapaddon.import.count",
                                entry.waypoints().size(), WaypointLabels.dimensionName(entry.dimension())),
                        contentLeft + 8, y + 15, 0xFF787885);
            }
        }
        if (rows.isEmpty()) {
            int centerY = (viewportTop + viewportBottom) / 2;
            // When there are no rows, the state picks the message: still scanning, scanned with
            // nothing found, or the scan failed.
            Component message = switch (state) {
                case LOADING -> Component.translatable("screen.voxymapaddon.import.loading");
                case READY -> Component.translatable("screen.voxymapaddon.import.empty");
                case FAILED -> Component.translatable("screen.voxymapaddon.import.failed");
            };
            graphics.centeredText(font, message, width / 2, centerY - 4, vanilla ? 0xFFA0A0A0 : 0xFF787885);
        }
        // Clipping ends before the footer status and the widgets are drawn, so they are not cut
        // off.
        graphics.disableScissor();

        if (status != null) {
            graphics.text(font, status, contentLeft, height - FOOTER_HEIGHT + 4, vanilla ? 0xFF55FF55 : 0xFF4FA3FF);
        }
        // Widgets are drawn last, on top of the rows they belong to.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreenAndShow(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while this screen is open.
        return false;
    }

    /**
     * Leaves LOADING only once, in tick, for either READY or FAILED.
     */
    private enum State {
        LOADING,
        READY,
        FAILED
    }

    /**
     * top is the row's offset within the content, before scrolling is applied.
     */
    private record Row(WaypointImport.Found found, int top, Button button) {
    }
}
