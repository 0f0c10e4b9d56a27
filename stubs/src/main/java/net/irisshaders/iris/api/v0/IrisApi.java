// Stand-in for net.irisshaders.iris.api.v0.IrisApi: Iris's public API (whether a shader pack is
// in use).
package net.irisshaders.iris.api.v0;

public class IrisApi {
    private static final IrisApi INSTANCE = new IrisApi();

    /** Set when a shader pack is active. */
    public volatile boolean shaderPackInUse;

    public static IrisApi getInstance() {
        return INSTANCE;
    }

    public boolean isShaderPackInUse() {
        return shaderPackInUse;
    }
}
