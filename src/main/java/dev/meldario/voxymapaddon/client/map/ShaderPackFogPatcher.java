/*
 * Rewrites GLSL fog include files from known shader packs so their fog fades out whenever a
 * uniform named voxymapMapView is above zero. A fixed table maps each include path to one or more
 * flavors, and each flavor is a set of text edits that must all find their anchor. patch tries a
 * path's flavors in order, applies the first one that fully matches, and prepends a guarded
 * declaration of the uniform. patchSafely turns an unrecognized layout into the unchanged source
 * plus one log line per run, and handles lets callers skip paths that are not in the table.
 */
package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.util.Map.entry;

/** Patches known shader-pack fog sources so their fog is suppressed in the map view. */
public final class ShaderPackFogPatcher {
    /**
     * The preprocessor guard keeps the uniform declared once even if several patched files are
     * combined into one shader; the guard's macro name is also SENTINEL, which patch uses to skip
     * source that is already patched.
     */
    private static final String UNIFORM_DECLARATION = """
            #ifndef VOXYMAP_MAP_VIEW_UNIFORM
            #define VOXYMAP_MAP_VIEW_UNIFORM
            uniform float voxymapMapView;
            #endif
            """;
    private static final String SENTINEL = "VOXYMAP_MAP_VIEW_UNIFORM";
    /**
     * Gives 1.0 outside the map (uniform 0) and 0.0 inside it (uniform 1); the clamp keeps the
     * factor in 0..1, so a uniform of 0.25 gives 0.75 and a uniform of 3.0 gives 0.0.
     */
    private static final String NO_FOG_IN_MAP = "1.0 - clamp(voxymapMapView, 0.0, 1.0)";
    private static final String IN_MAP = "voxymapMapView > 0.5";
    /**
     * Early return for the mat2x3 fog functions: the first column is the zero vector and the
     * second is all ones.
     */
    private static final String NO_MAT = "return mat2x3(vec3(0.0), vec3(1.0));";
    private static final String RETURN_VOID = "if (voxymapMapView > 0.5) return;";
    /**
     * Anchors are matched as exact text, so any change in spacing or wording in a pack makes that
     * flavor fail and fall through to the next flavor or to the exception in patch.
     */
    private static final String COMPLEMENTARY_THRESHOLD =
            "if (fog > 0.01 + 0.0025 * dither) {";
    private static final String COMPLEMENTARY_CAVE =
            "color = mix(color, vec4(caveFogColor, 0.0), fog);";
    private static final String RETHINKING_THRESHOLD = "if (fog > 0.0) {";
    private static final String RETHINKING_CAVE =
            "color = mix(color, caveFogColor, fog);";
    private static final String BLOOM_FOG_RESULT =
            "return 1.0 + bloomFog * bloomFogMult;";
    private static final String NETHER_STORM_GUARD =
            "if (isEyeInWater != 0) return vec4(0.0);";
    /**
     * Keys must equal the path given to handles and patch exactly; within a list the order decides
     * precedence, so for mainFog.glsl the Complementary anchors are tried before the Rethinking
     * Voxels ones.
     */
    private static final Map<String, List<Flavor>> FLAVORS_BY_PATH = Map.ofEntries(
            entry("/lib/atmospherics/fog/mainFog.glsl", List.of(
                    new Flavor("Complementary", List.of(
                            scaleBefore(COMPLEMENTARY_THRESHOLD),
                            scaleBefore(COMPLEMENTARY_CAVE))),
                    new Flavor("Rethinking Voxels", List.of(
                            scaleBefore(RETHINKING_THRESHOLD),
                            scaleBefore(RETHINKING_CAVE))))),
            entry("/lib/atmospherics/fog/bloomFog.glsl", List.of(new Flavor(
                    "Complementary / Rethinking Voxels",
                    List.of(new Replace(BLOOM_FOG_RESULT,
                            "return 1.0 + bloomFog * bloomFogMult * (1.0 - clamp(voxymapMapView, 0.0, 1.0));")))))
            ,
            entry("/lib/atmospherics/netherStorm.glsl", List.of(new Flavor(
                    "Complementary / Rethinking Voxels",
                    List.of(new Replace(NETHER_STORM_GUARD,
                            "if (isEyeInWater != 0 || voxymapMapView > 0.5) return vec4(0.0);")))))
            ,
            entry("/lib/atmosphere/fog.glsl", List.of(new Flavor("Solas",
                    List.of(new EntryReturn("void getNormalFog(", RETURN_VOID))))),
            entry("/lib/atmospherics/fog.glsl", List.of(new Flavor("BSL",
                    List.of(new EntryReturn("void NormalFog(", RETURN_VOID))))),
            entry("/global/atmosphere/fog.glsl", List.of(new Flavor("Mellow 3.4",
                    List.of(new EntryReturn("vec3 get_fog_main(",
                            "if (voxymapMapView > 0.5) return Color;"))))),
            entry("/global/fog.glsl", List.of(new Flavor("Mellow",
                    List.of(new EntryReturn("vec3 get_fog_main(",
                            "if (voxymapMapView > 0.5) return Color;"))))),
            entry("/include/fog/simple_fog.glsl", List.of(new Flavor("Photon",
                    List.of(
                            new EntryReturn("float border_fog(",
                                    "if (voxymapMapView > 0.5) return 1.0;"),
                            new EntryReturn("vec4 common_fog(",
                                    "if (voxymapMapView > 0.5) return vec4(vec3(0.0), 1.0);"),
                            new EntryReturn("float common_fog_alpha(",
                                    "if (voxymapMapView > 0.5) return 1.0;"))))),
            entry("/include/fog/overworld/analytic.glsl", List.of(new Flavor("Photon",
                    List.of(new EntryReturn("mat2x3 air_fog_analytic(", NO_MAT))))),
            entry("/include/fog/overworld/raymarched.glsl", List.of(new Flavor("Photon",
                    List.of(new EntryReturn("mat2x3 raymarch_air_fog(", NO_MAT))))),
            entry("/include/fog/end_fog_vl.glsl", List.of(new Flavor("Photon",
                    List.of(new EntryReturn("mat2x3 raymarch_end_fog(", NO_MAT))))));
    /**
     * Static one-shot flag shared by every path, so after the first unrecognized layout later
     * mismatches are not logged.
     */
    private static boolean mismatchLogged;

    /**
     * matches must be true before apply is called; Flavor checks every edit first and then applies
     * them in list order.
     */
    private interface Edit {
        boolean matches(String source);
        String apply(String source);
    }

    private record EntryReturn(String prefix, String statement) implements Edit {
        /**
         * Returns the index just past the first '{' that follows the first occurrence of prefix,
         * or -1 if either the prefix or a later brace is missing.
         */
        private int bodyStart(String source) {
            int header = source.indexOf(prefix);
            if (header < 0) return -1;
            int brace = source.indexOf('{', header + prefix.length());
            return brace < 0 ? -1 : brace + 1;
        }
        @Override public boolean matches(String source) {
            return bodyStart(source) >= 0;
        }
        @Override public String apply(String source) {
            int body = bodyStart(source);
            // Inserts a newline, four spaces and the statement right after the opening brace,
            // making it the first statement of the function; for "void NormalFog(" the guard
            // returns early before any fog code runs.
            return source.substring(0, body) + "\n    " + statement + source.substring(body);
        }
    }

    private record Replace(String anchor, String replacement) implements Edit {
        @Override public boolean matches(String source) { return source.contains(anchor); }
        /**
         * String.replace rewrites every occurrence of the anchor, not only the first.
         */
        @Override public String apply(String source) { return source.replace(anchor, replacement); }
    }

    /** All listed edits form one required set. */
    private record Flavor(String pack, List<Edit> edits) {
        /**
         * Every edit is tested against the unpatched source, so a flavor is applied either whole
         * or not at all.
         */
        boolean matches(String source) {
            return edits.stream().allMatch(edit -> edit.matches(source));
        }

        String apply(String source) {
            String patched = source;
            // Each edit works on the previous edit's output, while matching was checked only on
            // the original text.
            for (Edit edit : edits) patched = edit.apply(patched);
            return patched;
        }
    }

    private ShaderPackFogPatcher() {}

    public static boolean handles(String path) {
        return FLAVORS_BY_PATH.containsKey(path);
    }

    /**
     * On an unrecognized layout the caller gets the original source back, so the pack keeps its
     * own fog.
     */
    public static String patchSafely(String path, String source) {
        try {
            return patch(path, source);
        } catch (IllegalStateException e) {
            if (!mismatchLogged) {
                mismatchLogged = true;
                VoxyMapClient.LOGGER.info("[VoxyMap] The shader pack's fog layout was not recognized ({}); leaving its fog unchanged.", path);
            }
            return source;
        }
    }

    public static String patch(String path, String source) {
        List<Flavor> flavors = FLAVORS_BY_PATH.get(path);
        // Unknown paths and source that already contains the sentinel come back unchanged, which
        // makes repeated patching a no-op.
        if (flavors == null || source.contains(SENTINEL)) return source;
        List<String> tried = new ArrayList<>();
        for (Flavor flavor : flavors) {
            // The uniform declaration is placed ahead of the whole patched file, separated by a
            // newline.
            if (flavor.matches(source)) return UNIFORM_DECLARATION + "\n" + flavor.apply(source);
            // Collects the names of flavors that failed so the exception message lists them.
            tried.add(flavor.pack());
        }
        // Reached only for a known path where no flavor matched completely; patchSafely catches
        // this.
        throw new IllegalStateException(
                "Unsupported shader-pack fog layout: " + path + " (tried " + tried + ")");
    }

    private static Replace scaleBefore(String anchor) {
        // Puts "fog *= factor;" on its own line ahead of the anchor, so the following threshold
        // test or mix sees fog already scaled; in the map view fog becomes 0, so a test such as
        // "if (fog > 0.0)" fails.
        return new Replace(anchor, "fog *= " + NO_FOG_IN_MAP + ";\n        " + anchor);
    }
}
