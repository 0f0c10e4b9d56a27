/*
 * Travel modes with an assumed speed, stored as seconds per block (walking is 5 blocks a second),
 * and a key used to build their translation keys.
 */
package dev.meldario.voxymapaddon.client.nav;

public enum TravelMode {
    WALK(1.0 / 5.0, "walk"),
    SWIM(1.0 / 2.0, "swim"),
    BOAT(1.0 / 8.0, "boat"),
    ELYTRA(1.0 / 30.0, "elytra");
    private final double secondsPerBlock;
    private final String key;

    TravelMode(double secondsPerBlock, String key) {
        this.secondsPerBlock = secondsPerBlock;
        this.key = key;
    }

    public double secondsPerBlock() {
        return secondsPerBlock;
    }

    public String key() {
        return key;
    }
}
