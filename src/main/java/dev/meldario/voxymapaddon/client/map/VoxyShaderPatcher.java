/*
 * Injects GLSL into Voxy's LOD shaders by plain text replacement at fixed anchor strings. patch
 * chooses by resource name. The vertex shader gains per-quad outputs (quad minimum Y, quad centre
 * XZ, world position, LOD scale) and an early layer cull. The fragment shader gains uniforms and
 * discard or recolour logic for focus mode, layer slicing, roof cutaway with an aperture, ore
 * masking and a point lamp. Vertex outputs at locations 13–17 must match the fragment inputs
 * declared here. When an anchor is missing, patch throws; patchSafely catches this, records it for
 * isSupported and returns the source unchanged.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

public final class VoxyShaderPatcher {
    private static final String VERTEX_DECLARATIONS = "layout(location = 13) out flat float voxymapQuadMinY;\n"
            + "layout(location = 14) out flat vec2 voxymapQuadCenterXZ;\n\n";

    /**
     * These locations are concatenated into FRAGMENT_DECLARATIONS, so code that sets the uniforms
     * and the shader text stay in step.
     */
    public static final int ENABLED_UNIFORM_LOCATION = 30;
    public static final int GLOBAL_CUTOFF_UNIFORM_LOCATION = 33;
    public static final int APERTURE_CENTER_X_UNIFORM_LOCATION = 34;
    public static final int APERTURE_CENTER_Z_UNIFORM_LOCATION = 35;
    public static final int APERTURE_INNER_CUTOFF_UNIFORM_LOCATION = 36;
    public static final int APERTURE_RADIUS_UNIFORM_LOCATION = 37;
    public static final int ORE_MASK_ENABLED_UNIFORM_LOCATION = 38;
    /**
     * Locations 15–17 and uniforms 39/40 pair with the same names declared by patchVertex; a
     * location or type mismatch between the stages breaks linking.
     */
    private static final String FRAGMENT_DECLARATIONS = "layout(location = 13) in flat float voxymapQuadMinY;\n"
            + "layout(location = 14) in flat vec2 voxymapQuadCenterXZ;\n"
            + "layout(location = " + ENABLED_UNIFORM_LOCATION + ") uniform int voxymapCutawayEnabled;\n"
            + "layout(location = " + GLOBAL_CUTOFF_UNIFORM_LOCATION + ") uniform float voxymapGlobalCutawayY;\n"
            + "layout(location = " + APERTURE_CENTER_X_UNIFORM_LOCATION + ") uniform float voxymapApertureCenterX;\n"
            + "layout(location = " + APERTURE_CENTER_Z_UNIFORM_LOCATION + ") uniform float voxymapApertureCenterZ;\n"
            + "layout(location = " + APERTURE_INNER_CUTOFF_UNIFORM_LOCATION + ") uniform float voxymapApertureInnerY;\n"
            + "layout(location = " + APERTURE_RADIUS_UNIFORM_LOCATION + ") uniform float voxymapApertureRadius;\n"
            + "layout(location = " + ORE_MASK_ENABLED_UNIFORM_LOCATION + ") uniform int voxymapOreMaskEnabled;\n"
            + "layout(location = 15) in float voxymapWorldY;\n"
            + "layout(location = 16) in flat float voxymapLodScale;\n"
            + "layout(location = 39) uniform float voxymapLayerY;\n"
            + "layout(location = 40) uniform int voxymapLayerOn;\n"
            + "layout(location = 17) in vec3 voxymapWorldPos;\n"
            + "layout(location = 41) uniform int voxymapFocusMode;\n"
            + "layout(location = 42) uniform vec3 voxymapFocusPlayer;\n"
            + "layout(location = 43) uniform vec3 voxymapFocusCamera;\n"
            + "layout(location = 44) uniform float voxymapFocusRadius;\n"
            + "layout(location = 45) uniform vec2 voxymapFocusCenter;\n"
            + "layout(location = 46) uniform vec3 voxymapFocusForward;\n"
            + "layout(location = 47) uniform float voxymapFocusDepth;\n"
            + "layout(location = 48) uniform vec2 voxymapFocusWell;\n"
            + "layout(location = 49) uniform float voxymapFocusCut;\n"
            + "layout(location = 50) uniform vec3 voxymapLampPos;\n"
            + "layout(location = 51) uniform float voxymapLampLevel;\n"
            + "layout(binding = " + OreMaskTexture.TEXTURE_UNIT + ") uniform sampler2D voxymapOreMask;\n\n";
    /**
     * Quad minimum Y is the base point Y plus section Y * 32: basePoint.y 5 in section y 2 gives
     * 69. The XZ centre is the midpoint of the base and the far corner (size scaled by lodScale
     * along the quad axis), moved into world space.
     */
    private static final String VERTEX_ASSIGNMENT = "    voxymapQuadMinY = quad.basePoint.y + float(baseSectionPos.y << 5);\n"
            + "    vec3 voxymapQuadFarCorner = quad.basePoint\n"
            + "        + swizzelDataAxis(quad.axis, vec3(quad.quadSizeAddin * quad.lodScale, 0));\n"
            + "    voxymapQuadCenterXZ = ((quad.basePoint + voxymapQuadFarCorner) * 0.5\n"
            + "        + vec3(baseSectionPos << 5)).xz;\n";
    /**
     * The existing depth-test discard; the clip code is inserted right after it, so this text must
     * match the shader exactly, including indentation.
     */
    private static final String FRAGMENT_CLIP_ANCHOR = "if (DEPTH_SCALAR_COMPARE(gl_FragCoord.z, texelFetch(depthTex, ivec2(gl_FragCoord.xy), 0).r)) {\n"
            + "        discard;\n        return;\n    }";
    /**
     * Focus mode counts a fragment as "front" when it is within the screen radius, above the cut
     * height, short of the player along the camera-to-player axis, and inside a cone that widens
     * toward the camera. Mode 1 discards front fragments; any other non-zero mode discards the
     * rest. Cutaway blends the roof height from the inner value out to the global value: with
     * radius 20, the inner Y applies up to distance 11 and the global Y from 20 on.
     */
    private static final String FRAGMENT_CLIP = "\n\n"
            + "if (voxymapFocusMode != 0) {\n"
            + "    vec2 voxymapFocusD = gl_FragCoord.xy - voxymapFocusCenter;\n"
            + "    vec3 voxymapToT = voxymapFocusPlayer - voxymapFocusCamera;\n"
            + "    float voxymapReach = length(voxymapToT);\n"
            + "    vec3 voxymapAxis = voxymapToT / max(voxymapReach, 0.001);\n"
            + "    vec3 voxymapRel = voxymapWorldPos - voxymapFocusCamera;\n"
            + "    float voxymapAlong = dot(voxymapRel, voxymapAxis);\n"
            + "    float voxymapOff = length(voxymapRel - voxymapAxis * voxymapAlong);\n"
            + "    bool voxymapFront = dot(voxymapFocusD, voxymapFocusD) < voxymapFocusRadius * voxymapFocusRadius\n"
            + "        && voxymapWorldPos.y > voxymapFocusCut\n"
            + "        && voxymapAlong < voxymapReach - 0.3\n"
            + "        && voxymapOff < voxymapFocusWell.y + (voxymapReach - voxymapAlong) * voxymapFocusWell.x;\n"
            + "    if (voxymapFront == (voxymapFocusMode == 1)) {\n"
            + "        discard;\n"
            + "        return;\n"
            + "    }\n"
            + "}\n\n"
            + "if (voxymapLayerOn != 0 && voxymapWorldY > voxymapLayerY - (voxymapLodScale > 1.5 ? voxymapLodScale : 0.0)) {\n"
            + "    discard;\n    return;\n}\n\n"
            + "if (voxymapCutawayEnabled != 0) {\n"
            + "    float voxymapRoofCutY = voxymapGlobalCutawayY;\n"
            + "    if (voxymapApertureRadius > 0.0) {\n"
            + "        float voxymapDistance = distance(voxymapQuadCenterXZ,\n"
            + "            vec2(voxymapApertureCenterX, voxymapApertureCenterZ));\n"
            + "        float voxymapApertureBlend = smoothstep(\n"
            + "            voxymapApertureRadius * 0.55, voxymapApertureRadius, voxymapDistance);\n"
            + "        voxymapRoofCutY = mix(voxymapApertureInnerY,\n"
            + "            voxymapGlobalCutawayY, voxymapApertureBlend);\n"
            + "    }\n"
            + "    if (voxymapGlobalCutawayY < "
            + Float.toString(NetherRoofState.NO_CUT)
            + " && voxymapQuadMinY >= voxymapRoofCutY) {\n"
            + "        discard;\n        return;\n    }\n}\n\n"
            + "if (voxymapOreMaskEnabled != 0) {\n"
            + "    uint voxymapModelId = getModelId();\n"
            + "    ivec2 voxymapOreTexel = ivec2(voxymapModelId & 0xFFu, (voxymapModelId >> 8) & 0xFFu);\n"
            + "    if (texelFetch(voxymapOreMask, voxymapOreTexel, 0).r > 0.5) {\n"
            + "        colour = vec4(0.55, 0.55, 0.55, colour.a);\n    }\n}";
    /**
     * Set only by patchSafely and never reset; volatile so isSupported sees it from another
     * thread.
     */
    private static volatile boolean unsupported = false;

    /**
     * The lamp is optional: if this anchor is missing, lighting is skipped without marking the
     * shaders as unsupported.
     */
    private static final String LAMP_ANCHOR = "    colour = computeColour(texPos, colour);\n";
    /**
     * Light falls off linearly over 15 blocks, then is curved as L/(4-3L), so L 0.5 gives 0.2.
     * Colour is scaled until its luma reaches at least 1.35 times that value, with the scale
     * capped at 8x and luma floored at 0.02 to avoid dividing by zero.
     */
    private static final String LAMP = "    if (voxymapLampLevel > 0.0) {\n"
            + "        float voxymapLampL = clamp((voxymapLampLevel - distance(voxymapWorldPos, voxymapLampPos)) / 15.0, 0.0, 1.0);\n"
            + "        float voxymapLampV = voxymapLampL / (4.0 - 3.0 * voxymapLampL);\n"
            + "        vec3 voxymapLit = uint2vec4RGBA(interData.y).rgb;\n"
            + "        float voxymapLitY = max(dot(voxymapLit, vec3(0.299, 0.587, 0.114)), 0.02);\n"
            + "        colour.rgb *= min(max(voxymapLitY, voxymapLampV * 1.35) / voxymapLitY, 8.0);\n"
            + "    }\n";
    private VoxyShaderPatcher() {
    }

    public static boolean isSupported() {
        return !unsupported;
    }

    /**
     * Falls back to the unpatched source so Voxy still renders, while later isSupported calls
     * report false.
     */
    public static String patchSafely(String resource, String source) {
        try {
            return patch(resource, source);
        } catch (IllegalStateException unsupportedShader) {
            unsupported = true;
            VoxyMapClient.LOGGER.warn("[VoxyMap] Voxy shader layout changed; disabling Nether roof removal and ore masking.",
                    unsupportedShader);
            return source;
        }
    }

    public static String patch(String resource, String source) {
        if (source == null) {
            return source;
        }
        // Normalises line endings so anchors written with \n also match CRLF sources.
        source = source.replace("\r\n", "\n");
        // The marker check makes patching idempotent: source that is already patched comes back
        // unchanged.
        if ("voxy:lod/gl46/quads3.vert".equals(resource)) {
            return source.contains("voxymapQuadMinY") ? source : patchVertex(source);
        }
        if ("voxy:lod/gl46/quads.frag".equals(resource)) {
            return source.contains("voxymapCutawayEnabled") ? source : patchFragment(source);
        }
        return source;
    }

    static String patchVertex(String source) {
        String mainMarker = "void main() {";
        String cornerMarker = "    uint cornerId = gl_VertexID&3;";
        // Both anchors must be present; otherwise the IllegalStateException is left for
        // patchSafely to handle.
        if (!source.contains(mainMarker) || !source.contains(cornerMarker)) {
            throw new IllegalStateException("Unsupported Voxy vertex shader layout");
        }
        // Declarations go before main; per-corner code goes after cornerId, with cornerId bit 1
        // choosing the first quad axis and bit 0 the second. Quads above the layer Y are sent to
        // clip position (2,2,2,1), outside the view volume, so they are culled before
        // rasterisation.
        return source.replace(mainMarker,
                "layout(location = 13) out flat float voxymapQuadMinY;\n"
                        + "layout(location = 14) out flat vec2 voxymapQuadCenterXZ;\n"
                        + "layout(location = 15) out float voxymapWorldY;\n"
                        + "layout(location = 16) out flat float voxymapLodScale;\n"
                        + "layout(location = 17) out vec3 voxymapWorldPos;\n"
                        + "layout(location = 39) uniform float voxymapLayerY;\n"
                        + "layout(location = 40) uniform int voxymapLayerOn;\n\n" + mainMarker)
                .replace(cornerMarker, cornerMarker
                        + "\n\n    voxymapLodScale = quad.lodScale;\n"
                        + "    voxymapWorldPos = quad.basePoint + swizzelDataAxis(quad.axis,"
                        + " vec3(quad.quadSizeAddin * (vec2((cornerId>>1)&1u, cornerId&1u) * quad.lodScale), 0))"
                        + " + vec3(baseSectionPos << 5);\n"
                        + "    voxymapWorldY = voxymapWorldPos.y;\n" + VERTEX_ASSIGNMENT
                        + "    if (voxymapLayerOn != 0 && voxymapQuadMinY > voxymapLayerY) {\n"
                        + "        gl_Position =\n#ifdef USE_NV_JANK\n#ifdef GL_NV_gpu_shader5\n        f16vec4\n#endif\n#endif\n"
                        + "        (vec4(2.0, 2.0, 2.0, 1.0));\n        return;\n    }\n");
    }

    static String patchFragment(String source) {
        String mainMarker = "void main() {";
        if (!source.contains(mainMarker) || !source.contains(FRAGMENT_CLIP_ANCHOR)) {
            throw new IllegalStateException("Unsupported Voxy fragment shader layout");
        }
        // Declarations are added before main, the lamp after colour computation, and the clip code
        // after the depth test.
        String withDeclarations = source.replace(mainMarker, FRAGMENT_DECLARATIONS + mainMarker);
        if (withDeclarations.contains(LAMP_ANCHOR)) {
            withDeclarations = withDeclarations.replace(LAMP_ANCHOR, LAMP_ANCHOR + LAMP);
        }
        return withDeclarations.replace(FRAGMENT_CLIP_ANCHOR, FRAGMENT_CLIP_ANCHOR + FRAGMENT_CLIP);
    }
}
