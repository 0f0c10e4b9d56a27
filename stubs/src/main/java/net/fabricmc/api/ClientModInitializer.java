// Stand-in for net.fabricmc.api.ClientModInitializer: the `client` entrypoint a mod's start implements.
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
