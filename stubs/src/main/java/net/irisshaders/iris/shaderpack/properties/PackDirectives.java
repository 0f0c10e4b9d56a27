// Stand-in for net.irisshaders.iris.shaderpack.properties.PackDirectives: a shader pack's directives (named only by a mixin).
package net.irisshaders.iris.shaderpack.properties;

public class PackDirectives {
}
