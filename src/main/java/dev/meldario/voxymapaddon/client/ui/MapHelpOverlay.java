/*
 * Draws a help card over the map. It dims the screen, builds a fixed list of key-to-action rows,
 * and measures the widest key group and label to size the card. Rows are then laid out in one or
 * two columns, with key caps on the left and a translated, possibly shortened label on the right.
 * The last row's first key comes from the first registered key mapping. All drawing goes through
 * the current UiStyle, and alpha scales every fill and text.
 */
package dev.meldario.voxymapaddon.client.ui;

import dev.meldario.voxymapaddon.client.VoxyMapClient;
import dev.meldario.voxymapaddon.client.ui.style.UiStyle;
import dev.meldario.voxymapaddon.client.ui.style.UiStyles;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Keymap cheat sheet drawn over the map. Labels are translated; the "close" row shows the
 * key currently bound to the first key mapping.
 */
public final class MapHelpOverlay {
    /**
     * Vertical pitch of each row in pixels, used both for the card height and for each row's y
     * position.
     */
    private static final int ROW_H = 17;
    private static final int CAP_H = 14;

    private MapHelpOverlay() {}

    /** @param id "help.<id>"; keys starting with "@" are suffixes of "help.k." translation keys. */
    private record Row(String id, String... keys) {}

    private static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        rows.add(new Row("drag", "@lmb"));
        rows.add(new Row("menu", "@rmb"));
        rows.add(new Row("wheel", "@wheel"));
        rows.add(new Row("move", "W", "A", "S", "D"));
        rows.add(new Row("fast", "Shift"));
        rows.add(new Row("zoom", "+", "\u2212"));
        rows.add(new Row("center", "C"));
        rows.add(new Row("goto", "G"));
        rows.add(new Row("view", "V"));
        rows.add(new Row("cave", "K"));
        rows.add(new Row("layers", "L"));
        rows.add(new Row("objects", "O"));
        rows.add(new Row("slice", "[", "]", "PgUp", "PgDn"));
        rows.add(new Row("follow", "F"));
        rows.add(new Row("edit", "Enter"));
        rows.add(new Row("delete", "Delete"));
        rows.add(new Row("undo", "Ctrl", "Z"));
        rows.add(new Row("hide", "F1"));
        rows.add(new Row("help", "H"));
        // The bound name of the first key mapping, falling back to "M" when none is bound.
        List<KeyMapping> mappings = VoxyMapClient.keyMappings();
        String open = !mappings.isEmpty() && !mappings.get(0).isUnbound()
                ? mappings.get(0).getTranslatedKeyMessage().getString() : "M";
        rows.add(new Row("close", open, "Esc"));
        return rows;
    }

    private static String keyText(String key) {
        // Keys prefixed with "@" become translated labels, so "@lmb" reads
        // overlay.voxymapaddon.help.k.lmb; any other key, such as "Shift", is shown literally.
        return key.startsWith("@")
                ? Component.translatable("overlay.voxymapaddon.help.k." + key.substring(1)).getString() : key;
    }

    public static void draw(GuiGraphicsExtractor g, int width, int height, float alpha) {
        UiStyle st = UiStyles.current();
        Font font = Minecraft.getInstance().font;

        // Dim the map behind the card.
        g.fill(0, 0, width, height, Ui.withAlpha(0xFF000000, 0.45f * alpha));

        List<Row> rows = rows();
        boolean twoColumns = width >= 420;
        // Rounds up so an odd count still fits in two columns: the 20 rows give 10 per column, and
        // 21 rows would give 11.
        int perColumn = twoColumns ? (rows.size() + 1) / 2 : rows.size();
        int columns = twoColumns ? 2 : 1;
        int keysW = 0;
        int textW = 0;
        for (Row r : rows) {
            int kw = 0;
            // Assumes each cap is 8 px wider than its text, plus the 2 px gap the draw loop adds
            // after every cap.
            for (String k : r.keys()) kw += font.width(keyText(k)) + 8 + 2;
            keysW = Math.max(keysW, kw);
            textW = Math.max(textW, font.width(Component.translatable(
                    "overlay.voxymapaddon.help." + r.id()).getString()));
        }
        int colW = keysW + 8 + textW;
        // Column widths plus 12 px gutters plus 14 px margins on each side, clamped to leave at
        // least 12 px of screen on each side; two 150 px columns give 150*2+12+28 = 340.
        int cardW = Math.min(width - 24, colW * columns + 12 * (columns - 1) + 28);
        // 34 px covers the title and divider, and 22 px leaves room for the hint line at the
        // bottom.
        int cardH = 34 + perColumn * ROW_H + 22;
        int cx = (width - cardW) / 2;
        // When the card is taller than the screen, its top is pinned 8 px down rather than going
        // negative.
        int cy = Math.max(8, (height - cardH) / 2);
        if (st.vanilla()) st.popup(g, cx, cy, cardW, cardH, alpha);
        else st.card(g, cx, cy, cardW, cardH, alpha);

        String title = Component.translatable("overlay.voxymapaddon.help.title").getString();
        st.text(g, font, title, cx + 14, cy + 12, st.color(UiStyle.Role.TEXT), alpha);
        st.divider(g, cx + 14, cy + 26, cardW - 28, alpha);

        int innerW = cardW - 28;
        // May be narrower than colW when the card width was clamped; labels are then shortened by
        // fit.
        int each = (innerW - 12 * (columns - 1)) / columns;
        for (int i = 0; i < rows.size(); i++) {
            // Rows fill column-major, so with 10 per column, row index 13 lands in column 1 at
            // slot 3.
            int col = i / perColumn;
            int row = i % perColumn;
            int rx = cx + 14 + col * (each + 12);
            int ry = cy + 34 + row * ROW_H;
            Row r = rows.get(i);
            int kx = rx;
            for (String k : r.keys()) kx += st.keyCap(g, font, keyText(k), kx, ry, alpha) + 2;
            // Every label starts after the widest key group, so labels line up within a column.
            int tx = rx + keysW + 8;
            String text = Component.translatable("overlay.voxymapaddon.help." + r.id()).getString();
            st.text(g, font, fit(font, text, rx + each - tx), tx, ry + 3,
                    st.color(UiStyle.Role.MUTED), alpha);
        }
        String hint = Component.translatable("overlay.voxymapaddon.help.hint").getString();
        st.text(g, font, hint, cx + 14, cy + cardH - 16, st.color(UiStyle.Role.FAINT), alpha);
    }

    private static String fit(Font font, String s, int max) {
        // The string is returned unchanged when it fits or when there is no room at all.
        if (font.width(s) <= max || max <= 0) return s;
        int end = s.length();
        while (end > 0 && font.width(s.substring(0, end) + "\u2026") > max) end--;
        return s.substring(0, Math.max(0, end)) + "\u2026";
    }
}
