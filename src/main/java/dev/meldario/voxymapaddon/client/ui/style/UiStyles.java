package dev.meldario.voxymapaddon.client.ui.style;

import dev.meldario.voxymapaddon.client.map.VoxyMapSettings;

/** Resolves the active {@link UiStyle} from the chosen UI design. */
public final class UiStyles {

    public static final UiStyle AELL = new AellStyle();
    public static final UiStyle VANILLA = new VanillaStyle();

    private UiStyles() {
    }

    public static UiStyle current() {
        // Any design other than VANILLA falls back to AELL; both styles are shared single
        // instances.
        return VoxyMapSettings.uiDesign() == VoxyMapSettings.UiDesign.VANILLA ? VANILLA : AELL;
    }
}
