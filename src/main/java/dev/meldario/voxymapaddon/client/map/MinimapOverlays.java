package dev.meldario.voxymapaddon.client.map;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.WorldgenRandom;

/**
 * The minimap's overlays: slime chunks, the spawn compass, and their client commands.
 * <p>
 * Slime chunks use the vanilla seed algorithm ({@link WorldgenRandom#seedSlimeChunk}); in singleplayer the integrated
 * server's seed is used, otherwise the per-world seed set by hand.
 */
public final class MinimapOverlays {
    /** The slime-chunk salt. */
    static final long SLIME_SALT = 987_234_911L;

    /** The slime overlay tint: green. */
    static final int SLIME_COLOR = 0xFF55FF55;

    /** The spawn compass tint: red. */
    static final int SPAWN_COLOR = 0xFFFF3030;

    private MinimapOverlays() {
    }

    public static void register() {
        // The command tree is added whenever the client dispatcher is (re)built.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(command()));
    }

    /**
     * The seed feeding slime-chunk detection in this level, or {@code null} when there is none or the level is not the
     * overworld.
     */
    public static Long slimeSeed(Level level) {
        // Slime chunks exist only in the overworld, so other dimensions never get a seed.
        if (level == null || !level.dimension().equals(Level.OVERWORLD)) {
            return null;
        }
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        if (server != null) {
            // Any runtime failure reading the integrated server's seed falls back to the stored
            // per-world seed instead of breaking the overlay.
            try {
                return server.overworld().getSeed();
            } catch (RuntimeException ignored) {
                // Fall through to the configured seed.
            }
        }
        // Null when no seed has been saved for this world.
        return VoxyMapSettings.slimeSeed(MinimapRenderer.currentWorldId(minecraft));
    }

    /**
     * Whether slime detection can run right now: true with no level, outside the overworld, and whenever a seed is
     * known; false only while the overworld seed is unavailable.
     */
    public static boolean slimeSeedKnown(Minecraft minecraft) {
        return minecraft.level == null
                || !minecraft.level.dimension().equals(Level.OVERWORLD)
                || slimeSeed(minecraft.level) != null;
    }

    /** Whether vanilla would spawn slimes naturally in the given chunk. */
    public static boolean isSlimeChunk(long seed, int chunkX, int chunkZ) {
        // Vanilla makes one chunk in ten a slime chunk for a given seed, and this must match it
        // exactly.
        return WorldgenRandom.seedSlimeChunk(chunkX, chunkZ, seed, SLIME_SALT).nextInt(10) == 0;
    }

    /**
     * Parses the seed argument: a legible {@linkplain Long#parseLong number} keeps its meaning (negatives included),
     * any other word hashes to a seed, so {@code /voxymap seed cheesecake} works.
     */
    static long parseSeed(String text) {
        String trimmed = text.trim();
        try {
            // Trimming lets " -42 " parse as -42. Numbers beyond the long range fail to parse and
            // are hashed like words. A hashed word is an int widened to long, so it only reaches
            // the int range.
            return Long.parseLong(trimmed);
        } catch (NumberFormatException ignored) {
            return trimmed.hashCode();
        }
    }

    /**
     * The biome's map colour: a golden-ratio hue walk seeded by the id's hash. Deterministic.
     */
    static int biomeColor(String biomeId) {
        int hash = biomeId.hashCode();
        // The multiply may overflow and wrap, which is harmless. floorMod keeps the hue in 0-359
        // even for negative products. Saturation lands in 0.55-0.84.
        float hue = Math.floorMod(hash * (int) 0x9E3779B1L, 360) / 360.0f;
        float saturation = 0.55f + Math.floorMod(hash >>> 9, 30) / 100.0f;
        return MapColorMath.hsv(hue, saturation, 0.9f);
    }

    private static LiteralArgumentBuilder<FabricClientCommandSource> command() {
        return ClientCommands.literal("voxymap")
                .then(ClientCommands.literal("seed")
                        .then(ClientCommands.literal("clear")
                                .executes(MinimapOverlays::clearSeed))
                        .then(ClientCommands.argument("seed", StringArgumentType.greedyString())
                                .executes(MinimapOverlays::setSeed)));
    }

    private static int setSeed(CommandContext<FabricClientCommandSource> ctx) {
        Minecraft minecraft = Minecraft.getInstance();
        String worldId = MinimapRenderer.currentWorldId(minecraft);
        // A seed is only accepted while in the overworld of a world with an id, the same place
        // slimeSeed reads it.
        if (worldId == null || minecraft.level == null || !minecraft.level.dimension().equals(Level.OVERWORLD)) {
            ctx.getSource().sendError(Component.translatable("message.voxymapaddon.seed.overworld_only"));
            return 0;
        }
        long seed = parseSeed(StringArgumentType.getString(ctx, "seed"));
        VoxyMapSettings.setSlimeSeed(worldId, seed);
        ctx.getSource().sendFeedback(Component.translatable("message.voxymapaddon.seed.saved", Long.toString(seed)));
        return 1;
    }

    private static int clearSeed(CommandContext<FabricClientCommandSource> ctx) {
        Minecraft minecraft = Minecraft.getInstance();
        // Unlike setSeed, clearing has no dimension check.
        VoxyMapSettings.setSlimeSeed(MinimapRenderer.currentWorldId(minecraft), null);
        ctx.getSource().sendFeedback(Component.translatable("message.voxymapaddon.seed.cleared"));
        return 1;
    }
}
