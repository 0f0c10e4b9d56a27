/*
 * Exercises the text rewriting applied to shader sources. VoxyShaderPatcher inserts uniforms and
 * code at anchor lines in two known shader paths, and leaves other paths and text without its
 * anchors untouched. isSupported reads true after a successful patch and false after one whose
 * anchors were missing. ShaderPackFogPatcher adds a guarded uniform and an early return to one fog
 * include; it throws when its anchor is missing unless called through patchSafely.
 * GraphicsBackend.classify maps a version string and a predicate to a backend kind.
 */
package dev.meldario.voxymapaddon.client.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/// The source rewriting the shader mixins hand their text to.
class ShaderPatchTest {

    @Test
    void voxyShadersArePatchedOnTheirAnchorsAndLeftAsTheyAreWithout() {
        // CRLF line endings: the vertex patch still finds its anchor and adds an out variable
        // written from quad.basePoint.y.
        String vertex = "void main() {\r\n    uint cornerId = gl_VertexID&3;\r\n}\r\n";
        String fragment = "void main() {\n    if (DEPTH_SCALAR_COMPARE(gl_FragCoord.z, texelFetch(depthTex, ivec2(gl_FragCoord.xy), 0).r)) {\n"
                + "        discard;\n        return;\n    }\n    colour = computeColour(texPos, colour);\n}\n";
        String vert = VoxyShaderPatcher.patchSafely("voxy:lod/gl46/quads3.vert", vertex);
        assertTrue(vert.contains("out flat float voxymapQuadMinY;\n") && vert.contains("    voxymapQuadMinY = quad.basePoint.y"), vert);
        String frag = VoxyShaderPatcher.patchSafely("voxy:lod/gl46/quads.frag", fragment);
        // Uniform declarations must land before main so that the code inserted into main can use
        // them.
        assertTrue(frag.indexOf("uniform int voxymapCutawayEnabled;") < frag.indexOf("void main() {"), frag);
        assertTrue(frag.contains("        return;\n    }\n\nif (voxymapFocusMode != 0) {") && frag.contains("if (voxymapLampLevel > 0.0)"), frag);
        // Patching already patched text returns equal text, so the insertions are never
        // duplicated.
        assertEquals(frag, VoxyShaderPatcher.patchSafely("voxy:lod/gl46/quads.frag", frag), "patched once only");
        assertTrue(VoxyShaderPatcher.isSupported());

        String changed = "void main() {\n    colour = vec4(1.0);\n}\n";
        // Without the discard anchor, the same object comes back unchanged and the patch-dependent
        // features report unsupported.
        assertSame(changed, VoxyShaderPatcher.patchSafely("voxy:lod/gl46/quads.frag", changed));
        assertFalse(VoxyShaderPatcher.isSupported(), "the features turn off");
        // Paths other than the known shaders pass through as the same instance.
        assertSame(fragment, VoxyShaderPatcher.patchSafely("voxy:lod/other.frag", fragment));
    }

    @Test
    void shaderPackFogIncludeIsPatchedOnceAndBackendNamesClassify() {
        String bsl = "void NormalFog(inout vec4 color, vec3 viewPos) {\n    color.rgb = mix(color.rgb, fogColor, fog);\n}\n";
        String patched = ShaderPackFogPatcher.patch("/lib/atmospherics/fog.glsl", bsl);
        assertTrue(patched.startsWith("#ifndef VOXYMAP_MAP_VIEW_UNIFORM\n#define VOXYMAP_MAP_VIEW_UNIFORM\nuniform float voxymapMapView;"), patched);
        assertTrue(patched.endsWith("viewPos) {\n    if (voxymapMapView > 0.5) return;\n    color.rgb = mix(color.rgb, fogColor, fog);\n}\n"), patched);
        assertEquals(patched, ShaderPackFogPatcher.patch("/lib/atmospherics/fog.glsl", patched));
        String other = "void OtherFog() {}\n";
        // The thrown message carries the pack's tag in brackets; patchSafely instead returns the
        // input instance.
        assertTrue(assertThrows(IllegalStateException.class, () -> ShaderPackFogPatcher.patch("/lib/atmospherics/fog.glsl", other))
                .getMessage().contains("[BSL]"));
        assertSame(other, ShaderPackFogPatcher.patchSafely("/lib/atmospherics/fog.glsl", other));
        assertSame(bsl, ShaderPackFogPatcher.patch("/lib/other.glsl", bsl));

        // By these cases, a recognised version string decides the kind. An unrecognised non-null
        // string counts as OpenGL even when the predicate says true. Null with a false predicate
        // gives OTHER.
        assertEquals(GraphicsBackend.Kind.OPENGL, GraphicsBackend.classify("OpenGL 4.6", () -> false));
        assertEquals(GraphicsBackend.Kind.VULKAN, GraphicsBackend.classify("Vulkan 1.3", () -> true));
        assertEquals(GraphicsBackend.Kind.OPENGL, GraphicsBackend.classify("Stand-in", () -> true));
        assertEquals(GraphicsBackend.Kind.OTHER, GraphicsBackend.classify(null, () -> false));
    }
}
