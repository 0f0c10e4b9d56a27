// Stand-in for net.minecraft.client.server.IntegratedServer: the in-process server of a singleplayer world; echoes chat and answers tp, time, fill and summon.
package net.minecraft.client.server;

import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;

/**
 * The one player is the client's own, so its commands act on it directly. Answers go back to the
 * client as system messages; a command it does not know, or cannot parse, answers in red.
 */
public class IntegratedServer extends MinecraftServer {
    private static final int FILL_LIMIT = 32768;

    private final Minecraft minecraft;

    public IntegratedServer(Minecraft minecraft, Path worldFolder, WorldData worldData, WorldOptions options) {
        super(worldFolder, worldData, options);
        this.minecraft = minecraft;
    }

    /** A chat line from the player comes back to everyone, the player too. */
    public void handleChat(String message) {
        LocalPlayer player = minecraft.player;
        minecraft.getConnection().handleChat(Component.literal("<" + player.getName().getString() + "> " + message));
    }

    /** A command (without the slash) from the player. */
    public void handleCommand(String command) {
        Component answer;
        try {
            answer = run(command.trim(), minecraft.level.dimension());
        } catch (IllegalArgumentException e) {
            answer = Component.literal(e.getMessage()).withStyle(ChatFormatting.RED);
        }
        minecraft.getConnection().handleSystemMessage(answer, false);
    }

    private Component run(String command, ResourceKey<Level> dimension) {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "execute" -> {
                int run = command.indexOf(" run ");
                if (words.length < 5 || !words[1].equals("in") || !words[3].equals("run") || run < 0) {
                    throw new IllegalArgumentException("Only 'execute in <dimension> run <command>' is known here");
                }
                return run(command.substring(run + 5).trim(), dimension(words[2]));
            }
            case "tp", "teleport" -> {
                return teleport(words, dimension);
            }
            case "time" -> {
                return time(words);
            }
            case "fill" -> {
                return fill(words, dimension);
            }
            case "summon" -> {
                return summon(words, dimension);
            }
            default -> throw new IllegalArgumentException("Unknown or incomplete command: " + words[0]);
        }
    }

    private ResourceKey<Level> dimension(String id) {
        Identifier name = Identifier.tryParse(id);
        for (ServerLevel level : getAllLevels()) {
            if (level.dimension().identifier().equals(name)) return level.dimension();
        }
        throw new IllegalArgumentException("Unknown dimension: " + id);
    }

    /** tp [target] x y z [yaw pitch]: the target can only be the player; ~ is relative to it. */
    private Component teleport(String[] words, ResourceKey<Level> dimension) {
        // The target word, when present, is skipped and only the player moves, whereas the game
        // teleports whichever entities the target selects.
        int at = words.length == 4 || words.length == 6 ? 1 : 2;
        if (words.length - at != 3 && words.length - at != 5) {
            throw new IllegalArgumentException("Usage: tp [target] <x> <y> <z> [<yaw> <pitch>]");
        }
        LocalPlayer player = minecraft.player;
        double x = coordinate(words[at], player.getX(), true);
        double y = coordinate(words[at + 1], player.getY(), false);
        double z = coordinate(words[at + 2], player.getZ(), true);
        if (words.length - at == 5) {
            player.setYRot((float) coordinate(words[at + 3], player.getYRot(), false));
            player.setXRot((float) coordinate(words[at + 4], player.getXRot(), false));
        }
        if (!dimension.equals(minecraft.level.dimension())) minecraft.changeDimension(dimension);
        player.setPos(x, y, z);
        return Component.literal(String.format(Locale.ROOT, "Teleported %s to %.1f, %.1f, %.1f",
                player.getName().getString(), x, y, z));
    }

    /** A number, or ~ / ~n relative to the base; whole x and z numbers mean a block's middle. */
    private static double coordinate(String text, double base, boolean centre) {
        try {
            // A caret (local) coordinate fails here as an invalid coordinate, unlike the game,
            // which reads ^ as relative to the facing direction.
            if (text.startsWith("~")) return base + (text.length() == 1 ? 0 : Double.parseDouble(text.substring(1)));
            double value = Double.parseDouble(text);
            return centre && !text.contains(".") ? value + 0.5 : value;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid coordinate: " + text);
        }
    }

    /** time set|add <ticks | day | noon | night | midnight>; a d or s suffix means days or seconds. */
    private Component time(String[] words) {
        if (words.length != 3 || !words[1].equals("set") && !words[1].equals("add")) {
            throw new IllegalArgumentException("Usage: time set|add <time>");
        }
        // Here add also takes the names day, noon, night and midnight, whereas the game's time add
        // takes only an amount of time.
        long value = switch (words[2]) {
            case "day" -> 1000;
            case "noon" -> 6000;
            case "night" -> 13000;
            case "midnight" -> 18000;
            default -> ticks(words[2]);
        };
        long now = overworld().clockTime;
        long time = words[1].equals("set") ? value : now + value;
        for (ServerLevel level : getAllLevels()) level.clockTime = time;
        return Component.literal("Set the time to " + time);
    }

    private static long ticks(String text) {
        try {
            if (text.endsWith("d")) return Math.round(Double.parseDouble(text.substring(0, text.length() - 1)) * 24000);
            if (text.endsWith("s")) return Math.round(Double.parseDouble(text.substring(0, text.length() - 1)) * 20);
            return Long.parseLong(text.endsWith("t") ? text.substring(0, text.length() - 1) : text);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid time: " + text);
        }
    }

    /** fill x1 y1 z1 x2 y2 z2 block [replace|destroy|keep|hollow|outline]. */
    private Component fill(String[] words, ResourceKey<Level> dimension) {
        if (words.length != 8 && words.length != 9) {
            throw new IllegalArgumentException("Usage: fill <from> <to> <block> [replace|destroy|keep|hollow|outline]");
        }
        LocalPlayer player = minecraft.player;
        int[] from = new int[3];
        int[] to = new int[3];
        double[] base = {player.getBlockX(), player.getBlockY(), player.getBlockZ()};
        for (int i = 0; i < 3; i++) {
            from[i] = (int) Math.floor(coordinate(words[1 + i], base[i], false));
            to[i] = (int) Math.floor(coordinate(words[4 + i], base[i], false));
        }
        BlockState state = block(words[7]).defaultBlockState();
        String mode = words.length == 9 ? words[8] : "replace";
        if (!mode.matches("replace|destroy|keep|hollow|outline")) throw new IllegalArgumentException("Unknown fill mode: " + mode);
        int x0 = Math.min(from[0], to[0]), y0 = Math.min(from[1], to[1]), z0 = Math.min(from[2], to[2]);
        int x1 = Math.max(from[0], to[0]), y1 = Math.max(from[1], to[1]), z1 = Math.max(from[2], to[2]);
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > FILL_LIMIT) {
            throw new IllegalArgumentException("Too many blocks in the specified area (maximum " + FILL_LIMIT + ", specified " + volume + ")");
        }
        ServerLevel level = getLevel(dimension);
        int changed = 0;
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    boolean edge = x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1;
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState target = state;
                    // The destroy mode places blocks exactly as replace does here; the game's
                    // destroy also drops each replaced block as items.
                    if (!edge && mode.equals("hollow")) target = Blocks.AIR.defaultBlockState();
                    if (!edge && mode.equals("outline")) continue;
                    BlockState old = level.getChunk(x >> 4, z >> 4).getBlockState(pos);
                    if (mode.equals("keep") && !old.isAir()) continue;
                    if (old == target) continue;
                    if (level.setBlock(pos, target) != null) changed++;
                }
            }
        }
        if (changed == 0) throw new IllegalArgumentException("No blocks were filled");
        return Component.literal("Successfully filled " + changed + " block(s)");
    }

    /** summon <zombie|pig|wolf|item> [x y z]: the entity at the position (default the player's), ~ relative to the player. */
    private Component summon(String[] words, ResourceKey<Level> dimension) {
        if (words.length != 2 && words.length != 5) throw new IllegalArgumentException("Usage: summon <entity> [<x> <y> <z>]");
        UUID id = UUID.randomUUID();
        // Only these four types can be summoned here, whereas the game summons any summonable
        // entity type.
        Entity entity = switch (words[1].startsWith("minecraft:") ? words[1].substring(10) : words[1]) {
            case "zombie" -> new Zombie(EntityTypes.ZOMBIE, id);
            case "pig" -> new Pig(EntityTypes.PIG, id);
            case "wolf" -> new Wolf(EntityTypes.WOLF, id);
            case "item" -> new ItemEntity(EntityTypes.ITEM, id);
            default -> throw new IllegalArgumentException("Unknown entity type: " + words[1]);
        };
        LocalPlayer player = minecraft.player;
        boolean at = words.length == 5;
        entity.setPos(at ? coordinate(words[2], player.getX(), true) : player.getX(),
                at ? coordinate(words[3], player.getY(), false) : player.getY(),
                at ? coordinate(words[4], player.getZ(), true) : player.getZ());
        entity.xo = entity.getX();
        entity.yo = entity.getY();
        entity.zo = entity.getZ();
        getLevel(dimension).entities.add(entity);
        if (minecraft.level.dimension().equals(dimension)) minecraft.level.entities.add(entity);
        return Component.literal("Summoned new " + entity.getName().getString());
    }

    /** A block id such as minecraft:stone or stone; block state properties in [..] are ignored. */
    private static Block block(String text) {
        int bracket = text.indexOf('[');
        Identifier id = Identifier.tryParse(bracket < 0 ? text : text.substring(0, bracket));
        if (id == null || BuiltInRegistries.BLOCK.get(id).isEmpty()) {
            throw new IllegalArgumentException("Unknown block type '" + text + "'");
        }
        return BuiltInRegistries.BLOCK.getValue(id);
    }
}
