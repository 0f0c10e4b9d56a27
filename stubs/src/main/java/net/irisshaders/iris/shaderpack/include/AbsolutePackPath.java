// Stand-in for net.irisshaders.iris.shaderpack.include.AbsolutePackPath: a path inside a shader
// pack, from its root.
package net.irisshaders.iris.shaderpack.include;

public class AbsolutePackPath {
    private final String path;

    public AbsolutePackPath(String path) {
        this.path = path;
    }

    public String getPathString() {
        return path;
    }
}
