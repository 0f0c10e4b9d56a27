/*
 * Gives Mod Menu a factory that builds the addon's settings screen from the parent screen that Mod
 * Menu passes in.
 */
package dev.meldario.voxymapaddon.client.compat;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import dev.meldario.voxymapaddon.client.ui.VmSettingsScreen;

/**
 * Mod Menu entry point.
 */
public final class VoxyMapModMenu implements ModMenuApi {
	@Override
	public ConfigScreenFactory<?> getModConfigScreenFactory() {
		return VmSettingsScreen::new;
	}
}
