// Stand-in for com.terraformersmc.modmenu.api.ModMenuApi: the `modmenu` entrypoint offering a config screen.
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
