/*
 * Drives a toggleable, animated popup listing map objects (players, waypoints, territories,
 * schematics) that the host collects. Each render pass advances the open animation, re-collects,
 * filters and sorts objects at most every half second while open, draws the search field, sort
 * button, filter chips, scrolling rows and an add-waypoint row, and records clickable rectangles
 * into `hits`. Mouse and keyboard handlers then act on the rectangles from the most recent render,
 * so `render` must run before clicks can do anything. The chosen filter and sort are saved through
 * `VoxyMapSettings`. All actions on objects go back to the `Host`.
 */
package dev.meldario.voxymapaddon.client.gui;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;
import dev.meldario.voxymapaddon.client.map.WaypointManager;
import dev.meldario.voxymapaddon.client.ui.Fx;
import dev.meldario.voxymapaddon.client.ui.Shape;
import dev.meldario.voxymapaddon.client.ui.Ui;
import dev.meldario.voxymapaddon.client.ui.style.Icons;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Панель объектов карты — единый поиск по маячкам, игрокам, территориям и
 * схемам с фильтрами, сортировкой и действиями по типу объекта.
 *
 * Объекты собирает хост ({@link Host#collectObjects}); здесь — только
 * отображение, поиск, сортировка и действия. Анимация — {@link Fx} + UiStyle.
 */
public final class WaypointPanel {
    /**
     * Declaration order matters: the TYPE sort orders entries by ordinal, so players come first
     * and schematics last.
     */
    public enum Kind {PLAYER, WAYPOINT, TERRITORY, SCHEMATIC}

    /** Универсальная запись результата поиска. {@code order} — порядок
     * маячка для сортировки «недавние»; {@code progress} — готовность схемы
     * 0..1, отрицательное — не применимо. {@code waypoint} — live-ссылка на
     * сам маячок; редактор и удаление берут его отсюда, а не ищут по id. */
    public record Entry(Kind kind, String id, String name, double x, double z, int color,
                        double progress, int order, boolean hidden, boolean local,
                        String ref, UUID uuid, WaypointManager.Waypoint waypoint) {}

    /**
     * Узкий срез карты, который нужен панели.
     */
    public interface Host {
        String worldId();
        double playerX();
        double playerY();
        double playerZ();
        void centerOn(double x, double z);
        /** Открыть редактор маячка. */
        void editWaypoint(WaypointManager.Waypoint waypoint);
        /**
         * Удалить именно этот маячок (live-ссылка из Entry).
         */
        void deleteWaypoint(WaypointManager.Waypoint waypoint);
        /**
         * The panel closes itself before calling this, so the host starts with the panel already
         * closing.
         */
        void addWaypointHere();
        /**
         * Called on every `refresh`, which happens on open, on each query, filter or sort change,
         * and about twice a second while the panel is open.
         */
        List<Entry> collectObjects();
        /**
         * Compared against `Entry.id` to highlight the selected row and to keep it scrolled into
         * view after a refresh.
         */
        String selectedObjectId();
        void selectObject(Entry entry);
        void centerEntry(Entry entry);
        /**
         * Keyed by the entry id rather than the UUID; it decides whether the follow icon is drawn
         * as active and which tooltip it shows.
         */
        boolean following(String id);
        void toggleFollow(String id);
        /**
         * When false, player rows get no focus action.
         */
        default boolean focusAvailable() { return false; }
        void focusPlayer(UUID uuid, String name);
        void toggleHidden(UUID uuid);
        void selectSchematic(String name);
        void editSchematic(String name);
        /** Доступна ли прокладка маршрута. По умолчанию панель считает,
         * что навигации нет. */
        default boolean routeAvailable() { return false; }
        /** Проложить маршрут к маячку. */
        default void routeTo(WaypointManager.Waypoint waypoint) {}
    }

    /**
     * `key` is only a translation-key suffix. `parse` matches the enum name case-insensitively,
     * which is the same form `setFilter` saves, and falls back to ALL for unknown or missing
     * values. ALL has a null kind, which means no kind restriction.
     */
    private enum Filter {
        ALL("all", null), WAYPOINTS("waypoints", Kind.WAYPOINT), PLAYERS("players", Kind.PLAYER),
        TERRITORIES("territories", Kind.TERRITORY), SCHEMATICS("schematics", Kind.SCHEMATIC);
        private final String key;
        private final Kind kind;
        Filter(String key, Kind kind) { this.key = key; this.kind = kind; }
        static Filter parse(String value) {
            for (Filter f : values()) if (f.name().equalsIgnoreCase(value)) return f;
            return ALL;
        }
    }

    /**
     * As with `Filter`, `key` picks the label and `parse` matches the saved lower-case enum name,
     * falling back to NEAREST.
     */
    private enum Sort {
        NEAREST("nearest"), NAME("name"), TYPE("type"), RECENT("recent"), PROGRESS("progress");
        private final String key;
        Sort(String key) { this.key = key; }
        static Sort parse(String value) {
            for (Sort s : values()) if (s.name().equalsIgnoreCase(value)) return s;
            return NEAREST;
        }
    }

    /**
     * The row height is also used for the search field, the sort button, the add row and the
     * list's vertical step.
     */
    private static final int ITEM_H = 18;
    private static final int CHIP_H = 16;
    /** Максимум видимых строк списка. */
    private static final int LIST_ROWS = 8;
    /** Максимальная ширина панели. */
    private static final int LIST_W = 264;
    /**
     * The width of one action icon slot and of the colour-swatch column that comes before a row's
     * name.
     */
    private static final int ICON_W = 14;
    /** Длительность анимации раскрытия панели, мс. */
    private static final float OPEN_ANIM_MS = 190f;

    /**
     * Half a second: while the panel is open, `render` rebuilds the list once this much time has
     * passed since the last refresh.
     */
    private static final long REFRESH_NANOS = 500_000_000L;
    private static final int RED = 0xFFEF4444;
    /** Цвет своего игрока. */
    private static final int PLAYER_SELF = 0xFF55FF55;
    /** Цвет других игроков. */
    private static final int PLAYER_OTHER = 0xFF7FA6FF;

    private final Host host;
    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Holds named animation channels ("open", "search", "sort", per-chip and per-row keys);
     * `render` calls `frame()` once per pass before reading any of them.
     */
    private final Fx fx = new Fx();
    /**
     * Rebuilt from scratch on every render and scanned by `mouseClicked`, so clicks always use the
     * layout of the last drawn frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** Полный снимок и текущая (отфильтрованная) выдача поиска. */
    private List<Entry> all = List.of();
    private List<Entry> view = List.of();
    /**
     * Set at the start of every refresh; `render` compares it with `System.nanoTime()` to decide
     * when to refresh again.
     */
    private long lastRefreshNanos;

    /**
     * Restored from the saved settings, so the last filter and sort carry over to new panels.
     */
    private Filter filter = Filter.parse(VoxyMapSettings.objectsFilter());
    private Sort sort = Sort.parse(VoxyMapSettings.objectsSort());

    /**
     * The requested state. `animValue` lags behind it, which is why `isVisible` can be true after
     * `close()`.
     */
    private boolean open;
    private float animValue; // 0..1, кривая Fx (для любого стиля)
    /**
     * Kept to at most 40 characters by `charTyped` and the paste branch of `keyPressed`.
     */
    private String searchQuery = "";
    private boolean searchFocused;
    /**
     * Index in `view` of the first visible row; kept between 0 and `view.size() - rowCount()`.
     */
    private int scroll;
    /**
     * Id of the row that is showing the delete confirmation, or null. A waypoint's delete action
     * sets it, and any click on that row, or an empty click inside the panel, clears it.
     */
    private String confirmId;

    /**
     * Якорь панели и её последние (анимированные) границы на экране
     * ({@code lx,ly,lw,lh}).
     */
    private int anchorX = 12;
    /**
     * Named `anchorY`, but `setAnchor` stores the bottom edge here; the panel is drawn from two
     * pixels below it.
     */
    private int anchorY = 40;
    private int anchorW = 86;
    private int lx;
    private int ly;
    private int lw;
    private int lh;

    /**
     * Cleared at the start of each render and set by `setTip` while rows are drawn. It is painted
     * last, after the scissor is lifted, so it is not clipped by the panel.
     */
    private String tip;
    private int tipX;
    private int tipY;
    private int screenW;
    private int screenH;

    /** Идёт ли сейчас ввод в строку поиска. */
    public boolean typing() {
        // Both conditions are needed because `close()` clears focus but other code can only see
        // `open`.
        return open && searchFocused;
    }

    public WaypointPanel(Host host) {
        this.host = host;
    }

    public boolean isOpen() { return open; }
    /** Панель ещё видна — в том числе когда только анимируется в закрытие. */
    public boolean isVisible() { return open || animValue > 0f; }

    /**
     * Opening always starts at the top with no pending confirmation, then forces a refresh and
     * scrolls the host's current selection into view.
     */
    public void open() {
        open = true;
        scroll = 0;
        confirmId = null;
        refresh();
        revealSelected(true);
    }

    /**
     * Only flips the state; `render` keeps drawing the closing animation until `animValue` reaches
     * zero.
     */
    public void close() {
        open = false;
        searchFocused = false;
        confirmId = null;
    }

    public void toggle() { if (open) close(); else open(); }

    /** Якорь панели: x и ширина, bottomY — нижняя граница, от которой
     * панель растёт вниз. */
    public void setAnchor(int x, int bottomY, int w) {
        // Stored only here and read on the next render, so a new anchor takes effect from the next
        // frame.
        anchorX = x;
        anchorY = bottomY;
        anchorW = w;
    }

    /** Попадает ли точка в анимированную область панели. */
    public boolean contains(double mouseX, double mouseY) {
        // Uses the bounds recorded by the last render, so during the open animation only the part
        // already grown counts. After a full close `lw` and `lh` are zero.
        return isVisible() && mouseX >= lx && mouseX < lx + lw && mouseY >= ly && mouseY < ly + lh;
    }

    /**
     * Resolves a translation key to a string in the current language.
     */
    private static String t(String key) { return Component.translatable(key).getString(); }

    /**
     * Trims characters from the end until the text plus "…" fits. If even the ellipsis alone is
     * too wide, the loop reaches zero and only "…" is returned.
     */
    private static String ellipsize(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + "…") > maxWidth) end--;
        return text.substring(0, end) + "…";
    }

    /**
     * The sort label, `refresh` and `cycleSort` all use this value rather than `sort`, so a saved
     * PROGRESS choice persists but only applies under the schematics filter.
     */
    private Sort effectiveSort() {
        // «Готовность» осмысленна только для схем; на любом другом фильтре
        // она сбрасывается к NEAREST.
        return sort == Sort.PROGRESS && filter != Filter.SCHEMATICS ? Sort.NEAREST : sort;
    }

    /**
     * Scans the unfiltered snapshot, so a kind's chip stays available even when the search query
     * hides all its entries.
     */
    private boolean hasKind(Kind kind) {
        for (Entry it : all) if (it.kind() == kind) return true;
        return false;
    }

    /**
     * Squared horizontal distance with height ignored; it is enough for ordering, and `render`
     * takes the square root only for the label.
     */
    private static double dist2(Entry it, double px, double pz) {
        return (it.x() - px) * (it.x() - px) + (it.z() - pz) * (it.z() - pz);
    }

    /** Пересобрать выдачу — запрос / фильтр / сорт. */
    private void refresh() {
        lastRefreshNanos = System.nanoTime();
        String prevSelected = host.selectedObjectId();
        // The selection's position is measured against the old view and old scroll before the list
        // is rebuilt.
        int prevIdx = indexOf(prevSelected);
        // Records whether the selected row was on screen, so the new order can keep it in view
        // without jumping to it when it was scrolled away.
        boolean wasVisible = prevIdx >= scroll && prevIdx < scroll + rowCount();
        all = host.collectObjects();
        String q = searchQuery.trim().toLowerCase(Locale.ROOT);
        List<Entry> out = new ArrayList<>();
        for (Entry e : all) {
            if (filter.kind != null && e.kind() != filter.kind) continue;
            // A case-insensitive substring match on the name only; a blank or whitespace-only
            // query matches everything.
            if (!q.isEmpty() && !e.name().toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(e);
        }
        double px = host.playerX();
        double pz = host.playerZ();
        // Ties on name are broken by id, so entries with equal names keep a stable order between
        // refreshes.
        Comparator<Entry> byName = Comparator.<Entry, String>comparing(e -> e.name().toLowerCase(Locale.ROOT))
            .thenComparing(Entry::id);
        Comparator<Entry> byDist = Comparator.<Entry>comparingDouble(e -> dist2(e, px, pz)).thenComparing(byName);
        Comparator<Entry> cmp = switch (effectiveSort()) {
            case NAME -> byName;
            case TYPE -> Comparator.<Entry>comparingInt(e -> e.kind().ordinal()).thenComparing(byDist);
            // Schematics first. Within them, higher progress comes first: 0.8 maps to -0.8 and
            // sorts before 0.3 at -0.3. A negative progress maps to 2.0 and so goes after every
            // real value; the rest is ordered by distance.
            case PROGRESS -> Comparator.<Entry>comparingInt(e -> e.kind() == Kind.SCHEMATIC ? 0 : 1)
                .thenComparingDouble(e -> e.progress() < 0 ? 2.0 : -e.progress()).thenComparing(byDist);
            // Waypoints first, in descending `order`, so the largest order value leads. Every
            // other kind gets the same key and falls through to distance.
            case RECENT -> Comparator.<Entry>comparingInt(e -> e.kind() == Kind.WAYPOINT ? 0 : 1)
                .thenComparingInt(e -> e.kind() == Kind.WAYPOINT ? -e.order() : 0)
                .thenComparing(byDist);
            default -> byDist;
        };
        out.sort(cmp);
        view = out;
        // Otherwise scroll is only clamped. Example: with 12 results and 8 rows the maximum is 4,
        // so a scroll of 6 becomes 4.
        if (wasVisible) revealSelected(false);
        else scroll = Math.max(0, Math.min(Math.max(0, view.size() - rowCount()), scroll));
    }

    /**
     * Between 1 and 8 rows. An empty view still reserves one row, where `render` places the empty
     * or not-found message.
     */
    private int rowCount() { return Math.min(LIST_ROWS, Math.max(1, view.size())); }

    /**
     * Returns -1 for a null id or one not in the current view.
     */
    private int indexOf(String id) {
        if (id == null) return -1;
        for (int i = 0; i < view.size(); i++) if (view.get(i).id().equals(id)) return i;
        return -1;
    }

    /** Скроллит список так, чтобы выбранный объект был видим, и зажимает
     * scroll в допустимые границы. */
    private void revealSelected(boolean force) {
        // When the selection is not in the view, only the clamp below applies.
        int idx = indexOf(host.selectedObjectId());
        int rows = rowCount();
        if (idx >= 0 && (force || idx < scroll || idx >= scroll + rows)) {
            // Example: with 8 rows, scroll 0 and the selection at index 10, the else branch sets
            // scroll to 3, making index 10 the last visible row.
            if (idx < scroll) scroll = idx;
            else if (idx >= scroll + rows) scroll = idx - rows + 1;
        }
        scroll = Math.max(0, Math.min(Math.max(0, view.size() - rows), scroll));
    }

    /**
     * The choice is saved, and the list returns to the top before rebuilding, because the old
     * offset does not apply to a different result set.
     */
    private void setFilter(Filter value) {
        filter = value;
        VoxyMapSettings.setObjectsFilter(value.name().toLowerCase(Locale.ROOT));
        scroll = 0;
        refresh();
    }

    /**
     * Steps through the sorts available under the current filter; PROGRESS is offered only for
     * schematics. Example: a saved PROGRESS under another filter counts as NEAREST at index 0, so
     * the next press picks NAME. From PROGRESS under schematics, index 4 wraps to NEAREST.
     */
    private void cycleSort() {
        List<Sort> options = new ArrayList<>(List.of(Sort.NEAREST, Sort.NAME, Sort.TYPE, Sort.RECENT));
        if (filter == Filter.SCHEMATICS) options.add(Sort.PROGRESS);
        int idx = options.indexOf(effectiveSort());
        sort = options.get((idx + 1) % options.size());
        VoxyMapSettings.setObjectsSort(sort.name().toLowerCase(Locale.ROOT));
        refresh();
    }

    /** Действия справа в строке — без подписей, только иконки с tooltip. */
    private record Act(Icons icon, String glyph, String tip, boolean active, boolean danger, Runnable run) {}

    /**
     * Builds the hover icons for one row. Territories get none, and player rows get actions only
     * for a non-local player with a UUID. Each `Act` closure captures its entry, so the action
     * targets the row it was built for.
     */
    private List<Act> actions(Entry e) {
        List<Act> out = new ArrayList<>();
        switch (e.kind()) {
            case PLAYER -> {
                if (!e.local() && e.uuid() != null) {
                    boolean following = host.following(e.id());
                    out.add(new Act(Icons.PIN, null, t(following ? "screen.voxymapaddon.objects.follow_off" : "screen.voxymapaddon.objects.follow"), following, false,
                        () -> host.toggleFollow(e.id())));
                    if (host.focusAvailable()) {
                        out.add(new Act(Icons.SEARCH, null, t("screen.voxymapaddon.focus.on"), false, false,
                            () -> host.focusPlayer(e.uuid(), e.name())));
                    }
                    out.add(new Act(e.hidden() ? Icons.EYE_OFF : Icons.EYE, null,
                        t(e.hidden() ? "screen.voxymapaddon.focus.unhide" : "screen.voxymapaddon.focus.hide"), e.hidden(), false,
                        () -> host.toggleHidden(e.uuid())));
                }
            }
            case WAYPOINT -> {
                // Берём live-ссылку из Entry, а не ищем маячок по id.
                WaypointManager.Waypoint wp = e.waypoint();
                if (host.routeAvailable()) {
                    out.add(new Act(Icons.ROUTE, null, t("screen.voxymapaddon.waypoint.route"), false, false, () -> host.routeTo(wp)));
                }
                out.add(new Act(null, "✎", t("screen.voxymapaddon.objects.edit"), false, false, () -> host.editWaypoint(wp)));
                // Delete does not act at once: it only marks the row, and the next render turns it
                // into a confirm row whose check mark does the removal.
                out.add(new Act(Icons.CLOSE, null, t("screen.voxymapaddon.objects.delete"), false, true, () -> confirmId = e.id()));
            }
            case SCHEMATIC -> {
                // Schematic actions pass `ref` to the host, not the display name or id.
                out.add(new Act(Icons.LAYERS, null, t("screen.voxymapaddon.objects.select"), false, false, () -> host.selectSchematic(e.ref())));
                out.add(new Act(null, "✎", t("screen.voxymapaddon.objects.edit"), false, false, () -> host.editSchematic(e.ref())));
            }
            default -> {
            }
        }
        return out;
    }

    /**
     * Values of 1000 or more switch to kilometres with one decimal, so 1534 gives "1.5км".
     * Rounding happens after the check, so 999.6 prints as "1000м".
     */
    private static String distText(double dist) {
        return dist >= 1000 ? String.format(Locale.ROOT, "%.1fкм", dist / 1000) : Math.round(dist) + "м";
    }

    /** Рендер панели от якоря, заданного хостом. */
    public void render(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick, int screenW, int screenH) {
        // The animation clock is advanced before any channel is read this frame.
        fx.frame();
        // Ванильный стиль раскрывается без анимации.
        animValue = UiStyles.current().vanilla() ? (open ? 1f : 0f) : fx.glide("open", open ? 1f : 0f, OPEN_ANIM_MS, 0f);
        // Clearing hits before the early return means a fully closed panel leaves no clickable
        // areas behind.
        hits.clear();
        tip = null;
        // Fully closed and not reopening: zero size makes `contains` false, and nothing is drawn.
        if (animValue <= 0f && !open) {
            lw = 0;
            lh = 0;
            return;
        }
        // The periodic refresh runs only while open, so a closing panel keeps showing its last
        // list.
        if (open && System.nanoTime() - lastRefreshNanos >= REFRESH_NANOS) refresh();

        this.screenW = screenW;
        this.screenH = screenH;
        UiStyle st = UiStyles.current();
        // The animation value is clamped to 0..1 before easing; the eased value drives both the
        // panel height and the content alpha.
        float openAmt = Math.max(0f, Math.min(1f, animValue));
        float eased = Fx.inOut(openAmt);
        // Хит-зоны, наведение и подсказки — только когда панель почти раскрылась.
        boolean settled = open && openAmt > 0.6f;
        // Content fades in together with the height.
        float contentAlpha = eased;

        Font font = mc.font;
        int rows = rowCount();
        // Capped at 264, and narrower when the anchor is within 272 px of the right screen edge.
        int panelW = Math.min(LIST_W, screenW - anchorX - 8);
        int px = anchorX;
        int top0 = anchorY + 2;
        boolean vanilla = st.vanilla();
        int padY = vanilla ? 4 : 3;
        int padBot = vanilla ? 4 : 6;
        int headerH = 18;
        int filterH = CHIP_H;
        int listH = rows * ITEM_H;
        int addH = ITEM_H;
        // Example with 8 rows: vanilla is 4+18+2+16+2+144+2+18+4 = 210 and other styles are
        // 3+18+2+16+2+144+2+18+6 = 211.
        int fullH = padY + headerH + 2 + filterH + 2 + listH + 2 + addH + padBot;
        // Height grows with the eased value, with at least 4 px; at eased 0.5 the vanilla panel is
        // 105 px tall.
        int panelH = Math.max(4, Math.round(fullH * eased));

        // Текущие (анимированные) границы панели — для contains().
        lx = px;
        ly = top0;
        lw = panelW;
        lh = panelH;
        // The vanilla style uses a popup frame; other styles draw the panel as a tooltip box.
        if (vanilla) st.popup(g, px, top0, panelW, panelH, contentAlpha);
        else st.tooltip(g, px, top0, panelW, panelH, contentAlpha);

        // Контент обрезается по рамке, пока панель раскрывается.
        int cx0 = px;
        int cy0 = top0;
        // Everything drawn until `disableScissor` is clipped to the growing frame, so rows beyond
        // the current height stay hidden while it opens.
        g.enableScissor(cx0, cy0, cx0 + panelW, cy0 + panelH);
        // Vertical offset of text inside an 18 px row; it is reused for every row, the field, the
        // sort button and the add row.
        int dy = 5;

        int textC = st.color(UiStyle.Role.TEXT);
        int mutedC = st.color(UiStyle.Role.MUTED);
        int faintC = st.color(UiStyle.Role.FAINT);
        int accentC = st.color(UiStyle.Role.ACCENT);

        int sy = top0 + padY;
        String sortText = t("screen.voxymapaddon.objects.sort." + effectiveSort().key);
        // 14 px for the sort icon plus 8 px padding plus the label width.
        int sortW = 14 + 8 + font.width(sortText);
        int fieldX = px + 4;
        int fieldY = sy;
        // The field takes the space left of the sort button with a 3 px gap. Example: px 12,
        // panelW 264, sortW 62 gives fieldX 16 and fieldW 272 - 62 - 3 - 16 = 191.
        int fieldW = (px + panelW - 4) - sortW - 3 - fieldX;
        int fieldH = ITEM_H;
        boolean hoverField = settled && mouseX >= fieldX && mouseX < fieldX + fieldW && mouseY >= fieldY && mouseY < fieldY + fieldH;
        // The field stays highlighted while focused, not only while hovered.
        float fieldHover = st.ease(fx, "search", searchFocused || hoverField ? 1f : 0f, 110f);
        st.field(g, fieldX, fieldY, fieldW, fieldH, fieldHover, contentAlpha);
        Icons.SEARCH.draw(g, fieldX + 4, fieldY + 4, Ui.withAlpha(faintC, contentAlpha));
        if (searchQuery.isEmpty() && !searchFocused) {
            st.text(g, font, t("screen.voxymapaddon.objects.search_all"), fieldX + 17, fieldY + dy, faintC, contentAlpha);
        } else {
            // Мигающая каретка; в ванильном стиле — подчёркивание.
            String caret = searchFocused && System.currentTimeMillis() / 450 % 2 == 0 ? (vanilla ? "_" : "▎") : "";
            // 24 px is kept back from the field width for the search icon inset and the caret.
            st.text(g, font, ellipsize(font, searchQuery, fieldW - 24) + caret, fieldX + 17, fieldY + dy, textC, contentAlpha);
        }

        int sortX = px + panelW - 4 - sortW;
        int sortY = sy;
        boolean hoverSort = settled && mouseX >= sortX && mouseX < sortX + sortW && mouseY >= sortY && mouseY < sortY + ITEM_H;
        float sh = st.ease(fx, "sort", hoverSort ? 1f : 0f, Ui.HOVER_MS);
        st.button(g, sortX, sortY, sortW, ITEM_H, sh, 0f, true, contentAlpha);
        int sortLabelC = st.labelColor(sh, 0f, true);
        Icons.SORT.draw(g, sortX + 5, sortY + 4, Ui.withAlpha(sortLabelC, contentAlpha));
        st.text(g, font, sortText, sortX + 17, sortY + dy, sortLabelC, contentAlpha);

        if (settled) {
            // The only silent zone: focusing the search field makes no click sound.
            hits.add(new Hit(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH, () -> searchFocused = true, null, true));
            hits.add(new Hit(sortX, sortY, sortX + sortW, sortY + ITEM_H, this::cycleSort, null, false));
            if (hoverSort) setTip(Component.translatable("screen.voxymapaddon.objects.sort.tip", sortText).getString(), mouseX, mouseY);
        }

        int chipY = sy + headerH + 2;
        int chipX = px + 4;
        List<Filter> shown = new ArrayList<>();
        for (Filter f : Filter.values()) {
            // ALL and the active filter are always shown; other kinds appear only when the
            // snapshot has entries of that kind.
            if (f == Filter.ALL || f == filter || hasKind(f.kind)) shown.add(f);
        }
        int pad = 6;
        int gap = 2;
        int needed = 0;
        for (Filter f : shown) needed += font.width(t("screen.voxymapaddon.objects.filter." + f.key)) + pad * 2 + gap;
        // If the chips at normal padding would overflow the panel's inner width, all of them
        // switch to 3 px padding; they are not wrapped or scrolled.
        if (needed > panelW - 8) pad = 3;
        for (Filter f : shown) {
            String cap = t("screen.voxymapaddon.objects.filter." + f.key);
            int w = font.width(cap) + pad * 2;
            boolean sel = f == filter;
            boolean hover = settled && mouseX >= chipX && mouseX < chipX + w && mouseY >= chipY && mouseY < chipY + CHIP_H;
            // Animation keys include the filter name, so each chip eases its own selection and
            // hover state.
            float s = st.ease(fx, "chip" + f, sel ? 1f : 0f, 110f);
            float hv = st.ease(fx, "chipH" + f, hover ? 1f : 0f, Ui.HOVER_MS);
            if (vanilla) {
                st.selectedButton(g, font, chipX, chipY, w, CHIP_H, cap, hv, sel, true, contentAlpha);
            } else {
                st.chip(g, chipX, chipY, w, CHIP_H, s, hv, contentAlpha);
                st.text(g, font, cap, chipX + pad, chipY + 4, st.labelColor(hv, s, true), contentAlpha);
            }
            if (settled) hits.add(new Hit(chipX, chipY, chipX + w, chipY + CHIP_H, () -> setFilter(f), null, false));
            chipX += w + gap;
        }

        int listY = chipY + filterH + 2;
        int maxScroll = Math.max(0, view.size() - rows);
        // Clamped again here because the row count may have changed since the last refresh.
        scroll = Math.max(0, Math.min(maxScroll, scroll));
        if (view.isEmpty()) {
            // "Empty" means the host returned nothing; "not found" means the filter or query
            // removed everything.
            String msg = t(all.isEmpty() ? "screen.voxymapaddon.objects.empty" : "screen.voxymapaddon.waypoints.not_found");
            st.text(g, font, msg, px + 10, listY + dy, faintC, contentAlpha);
        }

        List<Act> acts;
        int dw;
        int distX;
        int textW;
        String selectedId = host.selectedObjectId();
        double playerX = host.playerX();
        double playerZ = host.playerZ();
        // Draws at most `rows` entries starting at `scroll`, stopping early near the end of a
        // short list.
        for (int i = 0; i < rows && scroll + i < view.size(); i++) {
            Entry e = view.get(scroll + i);
            int ry = listY + i * ITEM_H;
            // Rows are narrowed by the scrollbar width plus 2 px only when a scrollbar is drawn.
            int rw = panelW - 8 - (view.size() > rows ? st.scrollbarWidth() + 2 : 0);
            int rx = px + 4;
            boolean hover = settled && mouseX >= rx && mouseX < rx + rw && mouseY >= ry && mouseY < ry + ITEM_H;
            boolean confirming = e.id().equals(confirmId);
            // Keyed by entry id, so a row's hover fade follows its entry when sorting moves it.
            float hv = st.ease(fx, "row" + e.id(), hover ? 1f : 0f, Ui.HOVER_MS);
            if (confirming) {
                // The confirming row gets a red tint at 25 % alpha, which takes priority over the
                // selected and hover backgrounds.
                if (vanilla) g.fill(rx, ry, rx + rw, ry + ITEM_H, Ui.withAlpha(Ui.withAlpha(st.color(UiStyle.Role.DANGER), 0.25f), contentAlpha));
                else Shape.fill(g, rx, ry, rw, ITEM_H, 3, Ui.withAlpha(Ui.withAlpha(st.color(UiStyle.Role.DANGER), 0.25f), contentAlpha));
            } else if (e.id().equals(selectedId)) st.rowSelected(g, rx, ry, rw, ITEM_H, contentAlpha);
            else if (hv > 0.01f) st.rowHover(g, rx, ry, rw, ITEM_H, hv, contentAlpha);

            // Цветной значок объекта: затемнённая основа, яркая левая половина, светлая кромка сверху.
            int rgb = e.color() & 0xFFFFFF;
            int gx = rx + 6;
            int gy = ry + 5;
            g.fill(gx, gy, gx + 8, gy + 8, Ui.withAlpha(Ui.mix(0xFF000000 | rgb, 0xFF000000, 0.18f), contentAlpha));
            g.fill(gx, gy, gx + 4, gy + 8, Ui.withAlpha(0xFF000000 | rgb, contentAlpha));
            g.fill(gx, gy, gx + 8, gy + 2, Ui.withAlpha(Ui.mix(0xFF000000 | rgb, 0xFFFFFFFF, 0.25f), contentAlpha));

            int textY = ry + dy;
            int textLeft = rx + 6 + ICON_W;

            if (confirming) {
                // The check and cross boxes sit at the right edge with a 2 px gap; the prompt text
                // is trimmed to end 4 px before the check.
                int yesX = rx + rw - ICON_W * 2 - 4;
                int noX = yesX + ICON_W + 2;
                st.text(g, font, ellipsize(font, t("screen.voxymapaddon.waypoints.delete_confirm"), yesX - textLeft - 4), textLeft, textY, textC, contentAlpha);
                boolean yesHover = settled && mouseX >= yesX && mouseX < yesX + ICON_W && mouseY >= ry && mouseY < ry + ITEM_H;
                boolean noHover = settled && mouseX >= noX && mouseX < noX + ICON_W && mouseY >= ry && mouseY < ry + ITEM_H;
                if (vanilla) {
                    st.labelButton(g, font, yesX, ry, ICON_W, ITEM_H, "✓", yesHover ? 1f : 0f, true, contentAlpha);
                    st.labelButton(g, font, noX, ry, ICON_W, ITEM_H, "✕", noHover ? 1f : 0f, true, contentAlpha);
                } else {
                    st.centered(g, font, "✓", yesX + ICON_W / 2, textY, yesHover ? RED : mutedC, contentAlpha);
                    st.centered(g, font, "✕", noX + ICON_W / 2, textY, noHover ? textC : mutedC, contentAlpha);
                }
                if (settled) {
                    // Удаляется именно тот объект, на который кликнули, а не найденный по id.
                    WaypointManager.Waypoint target = e.waypoint();
                    // The waypoint is captured while drawing. Confirmation is cleared before
                    // deleting, and the list is rebuilt at once rather than waiting for the timed
                    // refresh.
                    hits.add(new Hit(yesX, ry, yesX + ICON_W, ry + ITEM_H, () -> {
                        confirmId = null;
                        if (target != null) host.deleteWaypoint(target);
                        refresh();
                    }, null));
                    hits.add(new Hit(noX, ry, noX + ICON_W, ry + ITEM_H, () -> confirmId = null, null));
                    // Registered after the two buttons, so they win; any other click on the
                    // confirming row just cancels.
                    hits.add(new Hit(rx, ry, rx + rw, ry + ITEM_H, () -> confirmId = null, null));
                }
                // A confirming row shows neither distance nor actions and registers no select
                // zone.
                continue;
            }

            String infoText = distText(Math.sqrt(dist2(e, playerX, playerZ)));
            // Schematics with known progress show it before the distance, for example 0.45 and 120
            // blocks gives "45% · 120м".
            if (e.kind() == Kind.SCHEMATIC && e.progress() >= 0) infoText = Math.round(e.progress() * 100) + "% · " + infoText;
            dw = font.width(infoText);
            acts = actions(e);
            int iconsW = acts.size() * ICON_W;
            // Action icons are right-aligned, ending 4 px from the row edge.
            distX = rx + rw - iconsW - 4;

            // Icons are drawn and clickable only while the row's hover fade is above 0.01, so the
            // actions of an unhovered row cannot be clicked.
            boolean iconGate = hv > 0.01f;
            if (iconGate) {
                for (int k = 0; k < acts.size(); k++) {
                    Act act = acts.get(k);
                    int ix = distX + k * ICON_W;
                    boolean ih = settled && mouseX >= ix && mouseX < ix + ICON_W && mouseY >= ry && mouseY < ry + ITEM_H;
                    // A hovered icon turns red for destructive actions and accent colour
                    // otherwise; when not hovered, active toggles stay in accent and the rest are
                    // muted.
                    int c = ih ? (act.danger() ? RED : accentC) : (act.active() ? accentC : mutedC);
                    // В ванильном стиле действия — кнопки стиля; иначе — просто иконка или глиф.
                    if (vanilla) {
                        float hvIcon = ih ? 1f : 0f;
                        if (act.icon() != null) {
                            // Icon alpha is multiplied by the hover fade, so the icons fade in as
                            // the distance text fades out.
                            st.iconButton(g, ix, ry + 1, ICON_W, ITEM_H - 2, act.icon(), hvIcon, act.active() ? 1f : 0f, true, contentAlpha * hv);
                        } else {
                            st.labelButton(g, font, ix, ry + 1, ICON_W, ITEM_H - 2, act.glyph(), hvIcon, true, contentAlpha * hv);
                        }
                    } else if (act.icon() != null) act.icon().draw(g, ix + 2, ry + 4, Ui.withAlpha(c, contentAlpha * hv));
                    else st.centered(g, font, act.glyph(), ix + ICON_W / 2, textY, c, contentAlpha * hv);
                    if (settled) {
                        // These zones come before the row's own zone, so a click on an icon runs
                        // the action instead of selecting the row.
                        hits.add(new Hit(ix, ry, ix + ICON_W, ry + ITEM_H, act.run(), null));
                        if (ih) setTip(act.tip(), mouseX, mouseY);
                    }
                }
            }
            // The distance fades out as the hover grows and is fully gone at hv = 1.
            st.text(g, font, infoText, rx + rw - dw - 6, textY, faintC, contentAlpha * (1f - hv));
            // Past half hover, and only if the row has actions, the name is cut before the icons;
            // otherwise it is cut before the distance text.
            textW = (hv > 0.5f && !acts.isEmpty() ? distX : rx + rw - dw - 6) - textLeft - 4;
            st.text(g, font, ellipsize(font, e.name(), textW), textLeft, textY, e.hidden() ? faintC : textC, contentAlpha);
            if (settled) {
                // Альтернативное действие строки маячка — редактор по live-ссылке.
                Runnable alt = e.kind() == Kind.WAYPOINT ? () -> host.editWaypoint(e.waypoint()) : null;
                // A plain click selects the entry and centres the map on it; the alternative
                // button on a waypoint opens its editor.
                hits.add(new Hit(rx, ry, rx + rw, ry + ITEM_H, () -> {
                    host.selectObject(e);
                    host.centerEntry(e);
                }, alt));
            }
        }
        if (view.size() > rows) {
            int trackH = rows * ITEM_H;
            // The thumb is proportional to the visible share, with at least 8 px. Example: 20
            // entries and 8 rows give a 144 px track and a 57 px thumb.
            int thumb = Math.max(8, trackH * rows / view.size());
            // With the same numbers, maxScroll is 12 and scroll 6 puts the thumb 87 * 6 / 12 = 43
            // px down. `max(1, …)` guards against dividing by zero.
            int thumbY = listY + (trackH - thumb) * scroll / Math.max(1, maxScroll);
            st.scrollbar(g, px + panelW - st.scrollbarWidth() - 2, listY, listY + trackH, thumbY, thumb, contentAlpha);
        }

        // The add row sits below the full row area even when fewer entries are shown, so it stays
        // in a fixed place.
        int bottomY = listY + rows * ITEM_H + 2;
        boolean addHover = settled && mouseX >= px + 4 && mouseX < px + panelW - 4 && mouseY >= bottomY && mouseY < bottomY + ITEM_H;
        float addK = st.ease(fx, "add", addHover ? 1f : 0f, Ui.HOVER_MS);
        if (vanilla) st.labelButton(g, font, px + 4, bottomY, panelW - 8, ITEM_H, "+ " + t("screen.voxymapaddon.waypoints.add_here"), addK, true, contentAlpha);
        else {
            st.rowHover(g, px + 4, bottomY, panelW - 8, ITEM_H, addK, contentAlpha);
            st.text(g, font, "+ " + t("screen.voxymapaddon.waypoints.add_here"), px + 10, bottomY + dy, Ui.mix(mutedC, accentC, addK), contentAlpha);
        }
        // Closes the panel before asking the host to add a waypoint at the player's position.
        if (settled) hits.add(new Hit(px + 4, bottomY, px + panelW - 4, bottomY + ITEM_H, () -> {
            close();
            host.addWaypointHere();
        }, null));

        // Lifted before the tooltip so the tooltip can extend past the panel frame.
        g.disableScissor();

        if (tip != null && settled) {
            int w = font.width(tip) + 8;
            // Centred on the mouse and clamped to keep a 2 px margin from both screen edges.
            int tx = Math.max(2, Math.min(screenW - w - 2, tipX - w / 2));
            if (vanilla) {
                // Placed 14 px below the cursor but moved up so it does not pass the bottom of the
                // screen.
                int ty = Math.min(screenH - ITEM_H, tipY + 14);
                st.popup(g, tx, ty, w, 16, 1f);
                st.text(g, font, tip, tx + 4, ty + 4, textC, 1f);
            } else {
                int ty = Math.min(screenH - 14, tipY + 14);
                st.tooltip(g, tx, ty, w, 13, 1f);
                st.text(g, font, tip, tx + 4, ty + 3, textC, 1f);
            }
        }
    }

    /**
     * Only the last call in a frame survives, since each call overwrites the earlier text and
     * position.
     */
    private void setTip(String text, int mouseX, int mouseY) {
        this.tip = text;
        this.tipX = mouseX;
        this.tipY = mouseY;
    }

    /** Звук клика текущего стиля. */
    private void sound() { UiStyles.current().click(); }

    /**
     * Uses the `hits` list from the last render; while the panel is closing or not yet settled
     * that list has no zones, so clicks are absorbed without any action.
     */
    public boolean mouseClicked(double mx, double my, int button) {
        if (!isVisible() || !contains(mx, my)) return false;
        // Zones are scanned in the order they were registered, so a row's action and confirmation
        // zones, registered before the row's own zone, take the click over it.
        for (int i = 0; i < hits.size(); i++) {
            Hit h = hits.get(i);
            if (!h.contains(mx, my)) continue;
            // Кнопка 3 — альтернативное действие строки (у маячка — редактор).
            if (button == 3 && h.alt() != null) {
                h.alt().run();
                sound();
                return true;
            }
            // Buttons other than 1 and 3 are absorbed over a zone without running it, and so is
            // button 3 on a zone with no alternative action.
            if (button != 1) return true;
            // Клик по любой зоне снимает фокус поиска; silent-зоны срабатывают без звука.
            searchFocused = false;
            h.click().run();
            if (!h.silent()) sound();
            return true;
        }
        // A click with button 1 on empty panel space drops search focus and cancels a pending
        // delete.
        if (button == 1) {
            searchFocused = false;
            confirmId = null;
        }
        // Any click inside the panel is absorbed, so it never reaches the map underneath.
        return true;
    }

    /**
     * Moves one row per event: a positive delta scrolls up, and the result is clamped to the valid
     * range.
     */
    public boolean mouseScrolled(double mx, double my, double delta) {
        if (!open || !contains(mx, my)) return false;
        scroll = Math.max(0, Math.min(Math.max(0, view.size() - rowCount()), scroll + (delta > 0 ? -1 : 1)));
        return true;
    }

    public boolean keyPressed(int keyCode, boolean ctrl) {
        if (!open) return false;
        // Key code 41 closes the panel whether or not the search field has focus.
        if (keyCode == 41) {
            close();
            return true;
        }
        if (searchFocused) {
            // Key code 42 removes the last character of the query; it is absorbed even when the
            // query is already empty.
            if (keyCode == 42) {
                if (!searchQuery.isEmpty()) {
                    searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                    scroll = 0;
                    refresh();
                }
                return true;
            }
            if (ctrl && keyCode == 25) { // Ctrl+V
                String clip = mc.keyboardHandler.getClipboard();
                if (clip != null) {
                    // Line breaks become spaces and the combined query is cut to 40 characters.
                    searchQuery = (searchQuery + clip.replaceAll("[\\r\\n]", " ")).substring(0, Math.min(40, (searchQuery + clip).length()));
                    scroll = 0;
                    refresh();
                }
                return true;
            }
            // Key codes 40 and 88 only drop focus, so the query and results stay as they are.
            if (keyCode == 40 || keyCode == 88) {
                searchFocused = false;
                return true;
            }
        }
        // Unhandled keys return false, so the caller can still process them while the panel is
        // open.
        return false;
    }

    /**
     * Rejects control code points below 32 and stops at 40 UTF-16 units. Each accepted character
     * rebuilds the list and returns to the top.
     */
    public boolean charTyped(int codePoint) {
        if (!open || !searchFocused) return false;
        if (codePoint >= 32 && searchQuery.length() < 40) {
            searchQuery += new String(Character.toChars(codePoint));
            scroll = 0;
            refresh();
            return true;
        }
        return false;
    }

    /**
     * A half-open rectangle: the left and top edges count, the right and bottom edges do not.
     * `silent` suppresses the click sound.
     */
    private record Hit(int x0, int y0, int x1, int y1, Runnable click, Runnable alt, boolean silent) {
        /**
         * Shorthand for the usual case of a zone that plays the click sound.
         */
        Hit(int x0, int y0, int x1, int y1, Runnable click, Runnable alt) {
            this(x0, y0, x1, y1, click, alt, false);
        }

        boolean contains(double mx, double my) {
            return mx >= x0 && mx < x1 && my >= y0 && my < y1;
        }
    }
}
