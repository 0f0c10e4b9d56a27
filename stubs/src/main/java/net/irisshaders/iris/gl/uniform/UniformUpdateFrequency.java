// Stand-in for net.irisshaders.iris.gl.uniform.UniformUpdateFrequency: how often a uniform is
// read.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency {
    PER_FRAME
}
