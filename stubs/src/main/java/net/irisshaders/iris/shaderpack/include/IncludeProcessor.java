// Stand-in for net.irisshaders.iris.shaderpack.include.IncludeProcessor: resolves a shader pack's #include files (a mixin target).
package net.irisshaders.iris.shaderpack.include;

public class IncludeProcessor {
}
