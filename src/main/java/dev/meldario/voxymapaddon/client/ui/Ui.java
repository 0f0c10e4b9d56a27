/*
 * Shared colour, shape and timing values for the settings UI, plus static helpers that rework
 * packed 0xAARRGGBB colours. The helpers can scale alpha, blend two colours, or push a colour
 * toward black or white. Accent bundles three related colours, and its helpers always read the
 * left one. Every value is a compile-time constant or a pure function, so there is no mutable
 * state and no call order to respect.
 */
package dev.meldario.voxymapaddon.client.ui;

/**
 * Design tokens for the settings screen: a vertical accent gradient sweeps the
 * whole UI, panels and rows are lightweight glass over the 3-D backdrop.
 */
public final class Ui {
    private Ui() {
    }

    // ---- surfaces (every fill is translucent so the world shows through) ----
    public static final int DIM = 0xB0000000;
    /**
     * Colours are packed as 0xAARRGGBB, with alpha in the top byte, so PANEL_GLASS (0xDC alpha)
     * lets more of the backdrop through than PANEL (0xF0).
     */
    public static final int PANEL = 0xF0121215;
    public static final int PANEL_GLASS = 0xDC121215;
    public static final int CHROME = 0xF01A1A20;
    public static final int PANEL_DEEP = 0xF40D0D10;
    public static final int ROW = 0x10FFFFFF;
    public static final int ROW_HOVER = 0x14FFFFFF;
    public static final int ROW_FOCUS = 0x22FFFFFF;
    public static final int DIVIDER = 0x24FFFFFF;
    public static final int EDGE = 0x40FFFFFF;
    public static final int RIM = 0x66FFFFFF;
    public static final int DEEP = 0x40000000;
    public static final int TRACK = 0x18FFFFFF;
    public static final int THUMB = 0x50FFFFFF;
    /**
     * These aliases copy the value of EDGE and DEEP, so editing EDGE or DEEP changes both names at
     * once.
     */
    public static final int PANEL_EDGE = EDGE;
    public static final int ROW_DEEP = DEEP;

    // ---- text ----
    public static final int TEXT = 0xFFE8E8EC;
    public static final int TEXT_2 = 0xFF9A9AA6;
    public static final int TEXT_3 = 0xFF787885;
    public static final int TEXT_OFF = 0xFF55555F;

    // ---- semantic ----
    public static final int OFF = 0xFF6E6E7A;
    public static final int DANGER = 0xFFE05B4A;
    public static final int WARN = 0xFFE0902E;
    public static final int ACCENT = 0xFF4FA3FF;
    public static final int ON = 0xFF57C97A;
    public static final int CHANGED = 0xFFE0B341; // warm "unsaved" amber
    /**
     * GOLD is the same value as CHANGED, not a separate colour.
     */
    public static final int GOLD = CHANGED;
    public static final int FOREIGN = 0xFF9B7FE0; // violet: foreign pack

    // ---- selection ----
    public static final int SELECT_FILL = 0x387AA8F5;
    public static final int SELECT_EDGE = 0x8C7AA8F5;

    /**
     * Three ARGB colours per accent; main() and soft() both use left, while top and right are only
     * reachable through the record accessors.
     */
    public record Accent(int top, int left, int right) {
        public int main() {
            return left;
        }

        /**
         * Multiplies left's own alpha rather than replacing it: MOD.soft(0.5f) gives round(255 *
         * 0.5) = 128, which is 0x804FA3FF.
         */
        public int soft(float alpha) {
            return withAlpha(left, alpha);
        }
    }

    public static final Accent MOD = new Accent(0xFF8AC4FF, 0xFF4FA3FF, 0xFF2F7DD6);
    public static final Accent PURPLE = new Accent(0xFFA78BFA, 0xFF8B5BF7, 0xFF6D28D9);
    public static final Accent BLUE = new Accent(0xFF7AB6FF, 0xFF3B82F6, 0xFF1D4ED8);
    public static final Accent RED = new Accent(0xFFFF8A80, 0xFFEF4444, 0xFFC62828);
    public static final Accent AMBER = new Accent(0xFFFFC36B, 0xFFE39B33, 0xFFB17414);
    public static final Accent GREEN = new Accent(0xFF4ADE80, 0xFF22C55E, 0xFF16A34A);
    public static final Accent CYAN = new Accent(0xFF67E8F9, 0xFF22D3EE, 0xFF0E7490);
	public static final Accent PINK_SHAPES = new Accent(0xFFF9A8D4, 0xFFEC4899, 0xFFBE185D);
    public static final Accent GRAY = new Accent(0xFFB4B4C0, 0xFF8A8A98, 0xFF5E5E6C);

    // ---- geometry / motion ----
    public static final int R_PANEL = 6;
    public static final int R_CARD = 4;
    public static final int R_CTRL = 3;
    public static final int R_CHIP = 4;
    public static final int R_ROW = 3;
    public static final int R_PILL = 6;
    public static final int BORDER = 1;
    /**
     * Durations in milliseconds; the settings screen multiplies OPEN_MS by 1,000,000 to compare it
     * with System.nanoTime deltas.
     */
    public static final float HOVER_MS = 110f;
    public static final float TOGGLE_MS = 130f;
    public static final float SLIDE_MS = 260f;
    public static final float OPEN_MS = 320f;
    public static final float FADE_MS = 200f;

    /**
     * Scales the colour's existing alpha by a factor clamped to [0, 1] and keeps RGB, so
     * withAlpha(DIM, 0.5f) turns 0xB0 (176) into 88 and returns 0x58000000.
     */
    public static int withAlpha(int argb, float alpha) {
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, alpha)));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Linear per-channel blend including alpha, with t clamped to [0, 1]; for example, 0xFF000000
     * to 0xFFFFFFFF at t = 0.5 gives round(127.5) = 128, which is 0xFF808080.
     */
    public static int mix(int from, int to, float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Alpha uses >>> so colours with alpha 0x80 or more, which are negative ints, still give
        // 0..255 instead of a sign-extended value.
        int a = Math.round((from >>> 24) + ((to >>> 24) - (from >>> 24)) * t);
        int r = Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
	
	/**
	 * Scales each RGB channel by (1 - k) and keeps alpha; k is used unclamped, and with k = 0.25 a
	 * channel of 128 becomes 96.
	 */
	public static int darken(int argb, float k){
		int r = Math.round(((argb >> 16) & 0xFF) * (1 - k));
        int g = Math.round(((argb >> 8)  & 0xFF) * (1 - k));
        int b = Math.round((argb & 0xFF) * (1 - k));
			
		return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}
	
	/**
	 * Moves each RGB channel the fraction k of the way toward 255 and keeps alpha; with k = 0.5,
	 * 128 becomes round(191.5) = 192.
	 */
	public static int lighten(int argb, float k){
		int r = Math.round(((argb >> 16) & 0xFF) + (255 - ((argb >> 16) & 0xFF)) * k);
        int g = Math.round(((argb >> 8) & 0xFF) + (255 - ((argb >> 8) & 0xFF)) * k);
        int b = Math.round((argb & 0xFF) + (255 - (argb & 0xFF)) * k);

    return (argb & 0xFF000000) | (r << 16) | (g << 8) | b;
	}
}
