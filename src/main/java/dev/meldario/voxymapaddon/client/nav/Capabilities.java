package dev.meldario.voxymapaddon.client.nav;

/**
 * What conveyance the player has: a boat, an elytra (and whether it is worn), and the
 * number of rockets. Flying needs an elytra and at least one rocket.
 */
public record Capabilities(boolean boat, boolean elytra, boolean elytraWorn, int rockets) {

    public static final Capabilities ON_FOOT = new Capabilities(false, false, false, 0);

    public boolean canFly() {
        // elytraWorn and boat are not consulted: a carried elytra plus at least one rocket is
        // enough. Zero or negative rocket counts never fly.
        return elytra && rockets > 0;
    }
}
