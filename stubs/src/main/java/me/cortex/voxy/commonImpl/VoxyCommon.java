// Stand-in for me.cortex.voxy.commonImpl.VoxyCommon: holds the running Voxy instance (null while
// Voxy is not running).
package me.cortex.voxy.commonImpl;

public class VoxyCommon {
    /** Set by whoever starts Voxy; null when there is none. */
    public static volatile VoxyInstance instance;

    public static VoxyInstance getInstance() {
        return instance;
    }
}
