/*
 * Mixin config plugin that applies each mixin only when the mod it integrates with is loaded,
 * deciding first by the target class's package and then by the mixin's own class name. The
 * remaining plugin callbacks are empty or return null.
 */
package dev.meldario.voxymapaddon.client.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class VoxyMapMixinPlugin implements IMixinConfigPlugin {
    private static final String IRIS_MIXIN_PREFIX =
            "dev.meldario.voxymapaddon.client.mixin.Iris";
    private static final String SPATIAL_GUI_MIXIN_PREFIX =
            "dev.meldario.voxymapaddon.client.mixin.SpatialGui";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Null leaves the refmap to the mixin config's own setting.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Target prefixes are tested before mixin-name prefixes. Example: MDICSectionRendererMixin
        // targets a me.cortex.voxy class, so it is gated by "voxy" alone.
        if (targetClassName.startsWith("com.voxymap.")) {
            return FabricLoader.getInstance().isModLoaded("voxymap");
        }
        if (targetClassName.startsWith("xaero.")) {
            return FabricLoader.getInstance().isModLoaded("xaeroworldmap");
        }
        if (targetClassName.startsWith("fi.dy.masa.litematica.")) {
            return FabricLoader.getInstance().isModLoaded("litematica");
        }
        if (targetClassName.startsWith("me.cortex.voxy.")) {
            return FabricLoader.getInstance().isModLoaded("voxy");
        }
        // Optional integrations are also gated by the mixin's class name.
        if (mixinClassName.startsWith(
                "dev.meldario.voxymapaddon.client.mixin.Sodium")) {
            return FabricLoader.getInstance().isModLoaded("sodium");
        }
        // Example: SpatialGuiClientMixin targets an org.tastytrash class, which matches no target
        // prefix, so its class-name prefix makes it depend on "spatial-gui".
        if (mixinClassName.startsWith(IRIS_MIXIN_PREFIX)) {
            return FabricLoader.getInstance().isModLoaded("iris");
        }
        if (mixinClassName.startsWith(SPATIAL_GUI_MIXIN_PREFIX)) {
            return FabricLoader.getInstance().isModLoaded("spatial-gui");
        }
        // Anything matching no prefix is always applied, such as OptionsMixin, whose target is a
        // Minecraft class.
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config.
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
                         String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
                          String mixinClassName, IMixinInfo mixinInfo) {
    }
}
