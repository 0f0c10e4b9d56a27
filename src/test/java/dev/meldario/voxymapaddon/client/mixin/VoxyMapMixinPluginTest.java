/*
 * Checks that the mixin config the mod declares matches the compiled mixin classes, and that its
 * plugin gates mixins aimed at other mods' classes. The test reads fabric.mod.json, follows its
 * first mixins entry to the config, builds the plugin named there by reflection and calls onLoad
 * with the package. It compares the class files in the plugin's folder with the config's client
 * list. For each listed mixin, it then reads the @Mixin targets from the bytecode with ASM, maps
 * each target to a mod through MOD_OF, and asks shouldApplyMixin under different values of the
 * fabric.mods system property. The property is put back as it was at the end.
 */
package dev.meldario.voxymapaddon.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/// The mixin config as the loader finds it (fabric.mod.json names it), with its plugin.
class VoxyMapMixinPluginTest {
    /** The mod each package of another mod's classes belongs to; other targets are Minecraft's. */
    private static final Map<String, String> MOD_OF = Map.of("me.cortex.voxy.", "voxy", "net.irisshaders.", "iris",
            "fi.dy.masa.litematica.", "litematica", "com.voxymap.", "voxymap", "org.tastytrash.spatialGUI.", "spatial-gui");

    @Test
    void everyMixinIsListedAndOneIntoAnotherModAppliesOnlyWithThatMod() throws Exception {
        JsonObject mod = json("fabric.mod.json");
        // Only the first entry of the mixins array is checked; the config is then loaded as a
        // classpath resource by that name.
        JsonObject config = json(mod.getAsJsonArray("mixins").get(0).getAsString());
        String pkg = config.get("package").getAsString();
        List<String> listed = new ArrayList<>();
        config.getAsJsonArray("client").forEach(name -> listed.add(name.getAsString()));
        // The plugin gets onLoad with the package before any shouldApplyMixin call, the same order
        // the loader uses.
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                .getDeclaredConstructor().newInstance();
        plugin.onLoad(pkg);

        // The folder of the compiled mixin package is found from the plugin's own class file, so
        // this listing needs the test classes to sit as files in a directory.
        try (Stream<Path> classes = Files.list(Path.of(VoxyMapMixinPlugin.class.getResource("VoxyMapMixinPlugin.class").toURI()).getParent())) {
            // Names containing "$" are nested or anonymous classes and are not listed in the
            // config; "Foo$1.class" is skipped and "Foo.class" becomes "Foo". Comparing whole sets
            // fails both for a class that is missing from the list and for a listed name that has
            // no class.
            Set<String> written = classes.map(c -> c.getFileName().toString()).filter(c -> !c.contains("$"))
                    .map(c -> c.replace(".class", "")).filter(c -> !c.equals("VoxyMapMixinPlugin")).collect(Collectors.toSet());
            assertEquals(written, Set.copyOf(listed));
        }
        // The old value is kept so the finally block can restore it for later tests in the same
        // JVM.
        String mods = System.getProperty("fabric.mods");
        try {
            for (String name : listed) {
                // The package "a.b" and the mixin "X" give the resource "a/b/X.class".
                for (String target : targets(pkg.replace('.', '/') + "/" + name + ".class")) {
                    // None of the MOD_OF prefixes is a prefix of another, so the unspecified
                    // iteration order of Map.of cannot change which mod is found; null means a
                    // Minecraft class.
                    String needs = MOD_OF.entrySet().stream().filter(e -> target.startsWith(e.getKey()))
                            .map(Map.Entry::getValue).findFirst().orElse(null);
                    // With no mods loaded, a mixin into Minecraft must apply and one into another
                    // mod must not.
                    System.setProperty("fabric.mods", "");
                    assertEquals(needs == null, plugin.shouldApplyMixin(target, pkg + "." + name), name);
                    if (needs != null) {
                        System.setProperty("fabric.mods", needs);
                        assertTrue(plugin.shouldApplyMixin(target, pkg + "." + name), name);
                        // Every other known mod is loaded except the needed one, for example
                        // "voxy,litematica,voxymap,spatial-gui" when iris is needed. The plugin
                        // must still refuse, so it has to test for that particular mod rather than
                        // for any mod.
                        System.setProperty("fabric.mods", MOD_OF.values().stream().filter(m -> !m.equals(needs)).collect(Collectors.joining(",")));
                        assertFalse(plugin.shouldApplyMixin(target, pkg + "." + name), name);
                    }
                }
            }
        } finally {
            // A property that was absent before is cleared rather than left as an empty string.
            if (mods == null) System.clearProperty("fabric.mods");
            else System.setProperty("fabric.mods", mods);
        }
    }

    private static JsonObject json(String resource) throws Exception {
        try (InputStream in = VoxyMapMixinPluginTest.class.getClassLoader().getResourceAsStream(resource)) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** The classes the @Mixin annotation names, by class or by name. */
    private static List<String> targets(String classFile) throws Exception {
        ClassNode node = new ClassNode();
        try (InputStream in = VoxyMapMixinPluginTest.class.getClassLoader().getResourceAsStream(classFile)) {
            // SKIP_CODE is enough because only the class's annotations are read.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        List<String> targets = new ArrayList<>();
        // @Mixin is kept in the class file but not at runtime, so ASM reports it among the
        // invisible annotations.
        for (AnnotationNode annotation : node.invisibleAnnotations) {
            if (!annotation.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
            // ASM holds annotation values as a flat list of alternating name and value, so i steps
            // by two and i + 1 is the value.
            for (int i = 0; i < annotation.values.size(); i += 2) {
                Object value = annotation.values.get(i + 1);
                // A value element holds class literals as ASM Types, and getClassName turns them
                // into dotted names such as net.minecraft.client.Minecraft. A targets element
                // holds strings exactly as they are written in the annotation.
                if (annotation.values.get(i).equals("value")) ((List<?>) value).forEach(t -> targets.add(((Type) t).getClassName()));
                if (annotation.values.get(i).equals("targets")) ((List<?>) value).forEach(t -> targets.add((String) t));
            }
        }
        return targets;
    }
}
