// Stand-in for net.irisshaders.iris.uniforms.CommonUniforms: Iris's common uniforms (a mixin target).
package net.irisshaders.iris.uniforms;

public class CommonUniforms {
}
