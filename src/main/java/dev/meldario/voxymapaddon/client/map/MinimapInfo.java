package dev.meldario.voxymapaddon.client.map;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;

/**
 * The info strip under the minimap: current coordinates, optionally the equivalent coordinate in the counterpart
 * dimension, biome, light level, time, chunk, and facing. Which lines show is the {@link MinimapInfoLine} set.
 * <p>
 * Nether coordinates use the fixed Overworld scale (X and Z divided by 8). Light is the block/sky brightness at
 * feet level.
 */
public final class MinimapInfo {
    /** The Overworld/Nether coordinate scale: one horizontal block in the Nether is eight in the Overworld. */
    static final double NETHER_SCALE = 8.0D;

    /** One vanilla in-game day in ticks; the sun clock phase 0 is 06:00, so the clock reads {@code (t + 6000) % 24000}. */
    static final long TICKS_PER_DAY = 24_000L;

    private static final int PRIMARY_COLOR = 0xFFE8E8EC;
    private static final int SECONDARY_COLOR = 0xFF9A9AA6;
    private static final int DARK_COLOR = 0xFFE05B4A;

    /**
     * An unset cached level never equals a live one, because lines() returns before caching when
     * the level is null. Clearing it therefore forces a rebuild.
     */
    private static Level cachedLevel;
    private static long cachedTick = Long.MIN_VALUE;
    private static BlockPos cachedPos;
    private static Direction cachedFacing;
    private static Set<MinimapInfoLine> cachedShown;
    private static String cachedLanguage;
    private static List<Line> cachedLines = List.of();

    /** Forces the next call to {@link #lines} to rebuild, even if game time and position coincide. */
    static void forgetLevel() {
        cachedLevel = null;
    }

    private MinimapInfo() {
    }

    /** One rendered info line: the text and its colour. */
    public record Line(String text, int color) {
    }

    /**
     * The lines to draw this frame; empty when there is no world. The result is memoised on everything it depends on:
     * the level, game time, position, facing, the selected lines and the language.
     */
    public static List<Line> lines(Minecraft minecraft) {
        Level level = minecraft.level;
        Player player = minecraft.player;
        if (level == null || player == null) {
            return List.of();
        }
        Set<MinimapInfoLine> shown = VoxyMapSettings.infoLines();
        BlockPos pos = player.blockPosition();
        Direction facing = Direction.fromYRot(player.getYRot());
        long tick = level.getGameTime();
        String language = minecraft.getLanguageManager().getSelected();
        // Level is compared by identity. The language is part of the key because every line except
        // coordinates is translated text.
        if (level == cachedLevel && tick == cachedTick && pos.equals(cachedPos) && facing == cachedFacing
                && shown.equals(cachedShown) && language.equals(cachedLanguage)) {
            return cachedLines;
        }
        cachedLevel = level;
        cachedTick = tick;
        cachedPos = pos;
        cachedFacing = facing;
        cachedShown = shown;
        cachedLanguage = language;
        cachedLines = build(level, player, pos, facing, shown);
        return cachedLines;
    }

    private static List<Line> build(Level level, Player player, BlockPos pos, Direction facing,
            Set<MinimapInfoLine> shown) {
        List<Line> lines = new ArrayList<>();
        // Lines appear in the iteration order of the shown set.
        for (MinimapInfoLine line : shown) {
            Line built = switch (line) {
                case COORDINATES -> new Line(pos.getX() + " \u00b7 " + pos.getY() + " \u00b7 " + pos.getZ(), PRIMARY_COLOR);
                case NETHER_COORDINATES -> counterpartLine(level, player);
                case BIOME -> biomeLine(level, pos);
                case LIGHT -> lightLine(level, pos);
                case TIME -> timeLine(level);
                // Shift and mask floor for negatives. For example, X = -1 gives chunk -1, local
                // 15, rather than chunk 0, local -1.
                case CHUNK -> new Line(Component.translatable("overlay.voxymapaddon.info.chunk",
                        pos.getX() >> 4, pos.getZ() >> 4, pos.getX() & 15, pos.getZ() & 15).getString(),
                        SECONDARY_COLOR);
                case FACING -> new Line(Component.translatable("overlay.voxymapaddon.info.facing",
                        Component.translatable("overlay.voxymapaddon.info.dir." + facing.getName()),
                        axisLabel(facing), bearing(player.getYRot())).getString(), SECONDARY_COLOR);
            };
            // Null lines are dropped rather than drawn blank. They come from a dimension with no
            // counterpart or a biome without a key.
            if (built != null) {
                lines.add(built);
            }
        }
        // The memoised list is unmodifiable, so callers holding it between frames cannot alter the
        // cache.
        return List.copyOf(lines);
    }

    /** The player's position in the other dimension, or {@code null} outside Overworld/Nether. */
    private static Line counterpartLine(Level level, Player player) {
        if (level.dimension().equals(Level.NETHER)) {
            // In the Nether, the Overworld position is eight times larger. For example, X = 100.5
            // gives 804.
            return new Line(Component.translatable("overlay.voxymapaddon.info.overworld",
                    scaled(player.getX(), NETHER_SCALE), scaled(player.getZ(), NETHER_SCALE)).getString(),
                    SECONDARY_COLOR);
        }
        if (level.dimension().equals(Level.OVERWORLD)) {
            // In the Overworld, X = -17 gives floor(-2.125) = -3 in the Nether.
            return new Line(Component.translatable("overlay.voxymapaddon.info.nether",
                    scaled(player.getX(), 1.0D / NETHER_SCALE), scaled(player.getZ(), 1.0D / NETHER_SCALE)).getString(),
                    SECONDARY_COLOR);
        }
        return null;
    }

    /** The biome's display name, or {@code null} when the biome has no key. */
    private static Line biomeLine(Level level, BlockPos pos) {
        return level.getBiome(pos).unwrapKey()
                .map(key -> new Line(Component.translatable(key.identifier().toLanguageKey("biome")).getString(),
                        SECONDARY_COLOR))
                .orElse(null);
    }

    private static Line lightLine(Level level, BlockPos pos) {
        int block = level.getBrightness(LightLayer.BLOCK, pos);
        int sky = level.getBrightness(LightLayer.SKY, pos);
        return new Line(Component.translatable("overlay.voxymapaddon.info.light", block, sky).getString(),
                block == 0 ? DARK_COLOR : SECONDARY_COLOR);
    }

    private static Line timeLine(Level level) {
        // The overworld clock is used in every dimension, so time reads the same in the Nether or
        // the End.
        long ticks = level.getOverworldClockTime();
        return new Line(Component.translatable("overlay.voxymapaddon.info.time", dayOf(ticks), clockOf(ticks))
                .getString(), SECONDARY_COLOR);
    }

    /** A coordinate scaled between dimensions. */
    static int scaled(double coord, double factor) {
        // The floor keeps negatives consistent with block coordinates. -2.125 becomes -3, where a
        // plain cast would give -2.
        return (int) Math.floor(coord * factor);
    }

    /** The day number for the clock time {@code ticks}: day 1 starts at 06:00. Floored so it stays right for negative ticks. */
    static long dayOf(long ticks) {
        // Ticks 0 is day 1. Ticks 18000 is midnight and starts day 2, since (24000 / 24000) + 1 =
        // 2. Ticks -6001 gives day 0.
        return Math.floorDiv(ticks + 6_000L, TICKS_PER_DAY) + 1L;
    }

    /** The wall clock for the clock time {@code ticks}, as {@code HH:MM}: 00:00 is midnight, 12:00 noon. */
    static String clockOf(long ticks) {
        long dayTicks = Math.floorMod(ticks + 6_000L, TICKS_PER_DAY);
        // 1440 minutes span 24000 ticks, so 1000 ticks make an hour. Ticks 0 gives dayTicks 6000,
        // which is 360 minutes, or 06:00. Ticks 6000 gives 720 minutes, or 12:00.
        long minutes = dayTicks * 1_440L / TICKS_PER_DAY;
        return String.format(Locale.ROOT, "%02d:%02d", minutes / 60L, minutes % 60L);
    }

    /** The bearing in degrees clockwise from north (0-359), given Minecraft's yaw convention (0 = south). */
    static int bearing(float yawDegrees) {
        // Yaw 0 (south) gives 180, yaw 90 (west) gives 270, and yaw -90 gives 90. floorMod also
        // wraps yaw outside ±180 into 0-359.
        return (int) Math.floorMod(Math.round(yawDegrees) + 180L, 360L);
    }

    /** The world axis a facing points along, e.g. {@code -Z}. */
    static String axisLabel(Direction facing) {
        return switch (facing) {
            case NORTH -> "-Z";
            case SOUTH -> "+Z";
            case EAST -> "+X";
            case WEST -> "-X";
            case UP -> "+Y";
            case DOWN -> "-Y";
        };
    }
}
