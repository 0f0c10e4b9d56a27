/*
 * Computes the settings panel's clamped height and scroll offset, and whether a row fits inside
 * its visible band.
 */
package dev.meldario.voxymapaddon.client.gui;

/** Pure scroll/layout decisions for the settings panel. */
final class SettingsPanelLayout {
    private static final int MIN_PANEL_HEIGHT = 96;

    private SettingsPanelLayout() {}

    /**
     * Example: natural 300, footerTop 250, margin 10, gap 4 gives available 236, panel 236,
     * maxScroll 64, and a requested scroll of 100 clamps to 64.
     */
    static Result calculate(int naturalHeight, int footerTop, int margin, int gap, int requestedScroll) {
        int available = Math.max(MIN_PANEL_HEIGHT, footerTop - margin - gap);
        int panelHeight = Math.min(naturalHeight, available);
        int maxScroll = Math.max(0, naturalHeight - panelHeight);
        int scroll = Math.max(0, Math.min(maxScroll, requestedScroll));
        return new Result(panelHeight, maxScroll, scroll);
    }

    /**
     * The visible band starts 28 below the panel top and ends 6 above its bottom; a row's last 2
     * pixels may hang past it.
     */
    static boolean rowVisible(int rowY, int panelY, int panelHeight, int rowHeight) {
        int top = panelY + 28;
        int bottom = panelY + panelHeight - 6;
        return rowY >= top && rowY + rowHeight - 2 <= bottom;
    }

    record Result(int panelHeight, int maxScroll, int scroll) {}
}
