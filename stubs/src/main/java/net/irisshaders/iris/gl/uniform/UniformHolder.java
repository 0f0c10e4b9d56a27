// Stand-in for net.irisshaders.iris.gl.uniform.UniformHolder: where shader uniforms are
// registered by name with the function that gives their value.
package net.irisshaders.iris.gl.uniform;

import java.util.function.DoubleSupplier;

public interface UniformHolder {
    UniformHolder uniform1f(UniformUpdateFrequency frequency, String name, DoubleSupplier value);
}
