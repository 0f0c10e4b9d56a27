// Stand-in for net.minecraft.client.main.Main: the game's start: runs the mods' client entrypoints from fabric.mod.json, joins a singleplayer world and plays input lines.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One command per input line (see {@link #play}); output is plain lines on stdout, logs go to
 * stderr. Run settings: {@code -Dvoxymap.gameDir=<folder>}, {@code -Dfabric.mods=voxy,bobby},
 * {@code -Dvoxymap.tickMillis=<ms>} (each tick takes at least that long in real time, as the game's
 * own 50 do, for the mod's clock-driven work: animations, background jobs; default 0, no wait).
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static final long SEED = 20261012L;

    private final Minecraft mc;
    private final PrintStream out;
    private int mouseX;
    private int mouseY;
    private int chatSeen;

    private Main(Minecraft mc, PrintStream out) {
        this.mc = mc;
        this.out = out;
    }

    /**
     * The launch arguments are ignored here and all commands come from standard input, unlike
     * Minecraft's own Main, which parses options such as --gameDir and --username from them and
     * opens the game window; in this stub the game folder comes from FabricLoader's game directory
     * instead.
     */
    public static void main(String[] args) throws Exception {
        run(new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
        System.exit(0);
    }

    /** Starts the game, plays the input's lines until quit or its end, then stops the client (the JVM stays up). */
    public static void run(Reader input, PrintStream out) throws IOException, ReflectiveOperationException {
        Main game = start(out);
        BufferedReader in = new BufferedReader(input);
        String line;
        while (game.mc.isRunning() && (line = in.readLine()) != null) {
            if (!game.play(line)) break;
        }
        game.stop();
    }

    /** Runs the mods' client entrypoints, starts the client and joins the singleplayer world. */
    public static Main start(PrintStream out) throws IOException, ReflectiveOperationException {
        Minecraft mc = new Minecraft(FabricLoader.getInstance().getGameDir().toFile());
        RenderSystem.initRenderer();
        // This stub reads every fabric.mod.json itself and creates and runs the client entrypoints
        // it names, whereas in a Fabric game Fabric Loader runs these entrypoints during client
        // start-up, not Minecraft's Main.
        for (ClientModInitializer entrypoint : clientEntrypoints()) entrypoint.onInitializeClient();
        mc.options.load();
        mc.worldCreator = request -> mc.startSingleplayer(request.levelId(), request.options().seed());
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        mc.startSingleplayer("world", SEED);
        return new Main(mc, out);
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        mc.stop();
    }

    /** Every mod's fabric.mod.json on the class path: the classes named as `client` entrypoints, created. */
    private static List<ClientModInitializer> clientEntrypoints() throws IOException, ReflectiveOperationException {
        List<ClientModInitializer> entrypoints = new ArrayList<>();
        Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            LOGGER.info("Loading mod {}", mod.get("id").getAsString());
            JsonObject all = mod.getAsJsonObject("entrypoints");
            JsonArray client = all == null ? null : all.getAsJsonArray("client");
            if (client == null) continue;
            for (JsonElement entry : client) {
                String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                entrypoints.add((ClientModInitializer) Class.forName(name).getDeclaredConstructor().newInstance());
            }
        }
        return entrypoints;
    }

    /** Mod Menu's config button of a mod: the screen its `modmenu` entrypoint makes over the open one. */
    private static Screen modConfigScreen(String modId, Screen parent) {
        if (!FabricLoader.getInstance().isModLoaded("modmenu")) throw new IllegalStateException("Mod Menu is not present");
        try {
            Enumeration<URL> files = Main.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject all = mod.getAsJsonObject("entrypoints");
                JsonArray entry = all == null ? null : all.getAsJsonArray("modmenu");
                if (!mod.get("id").getAsString().equals(modId) || entry == null) continue;
                ModMenuApi api = (ModMenuApi) Class.forName(entry.get(0).getAsString()).getDeclaredConstructor().newInstance();
                return api.getModConfigScreenFactory().create(parent);
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not open the config screen of " + modId, e);
        }
        throw new IllegalArgumentException("No Mod Menu entry for " + modId);
    }

    /** Plays one line; false ends the game. A line that fails prints its error and the game goes on. */
    public boolean play(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return true;
        try {
            return playLine(line);
        } catch (RuntimeException | LinkageError e) {
            out.println("error: " + e);
            LOGGER.error("Input line failed: {}", line, e);
            return true;
        }
    }

    private boolean playLine(String line) {
        if (line.startsWith("/")) {
            mc.player.connection.sendCommand(line.substring(1));
            return true;
        }
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).strip();
        Screen screen = mc.gui.screen();
        switch (words[0]) {
            case "chat" -> mc.player.connection.sendChat(rest);
            case "receive" -> mc.getConnection().handleChat(Component.literal("<" + words[1] + "> " + rest.substring(words[1].length()).strip()));
            case "system" -> mc.getConnection().handleSystemMessage(Component.literal(rest), false);
            case "link" -> chatLink(rest);
            case "key" -> key(rest, 0);
            case "hold" -> key(words[1], Integer.parseInt(words[2]));
            case "type" -> {
                if (screen != null) rest.codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            }
            case "click" -> {
                MouseButtonEvent event = mouse(words[1], words[2], words.length > 3 ? words[3] : "1");
                if (screen != null) screen.mouseClicked(event, false);
                if (mc.gui.screen() != null) mc.gui.screen().mouseReleased(event);
            }
            case "drag" -> {
                int button = words.length > 5 ? Integer.parseInt(words[5]) : 1;
                MouseButtonEvent from = mouse(words[1], words[2], String.valueOf(button));
                MouseButtonEvent to = mouse(words[3], words[4], String.valueOf(button));
                if (screen != null) {
                    screen.mouseClicked(from, false);
                    screen.mouseDragged(to, to.x() - from.x(), to.y() - from.y());
                    mc.extractFrame(mouseX, mouseY); // frames go on while the button is held
                    screen.mouseReleased(to);
                }
            }
            case "scroll" -> {
                mouse(words[1], words[2], "1");
                if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
            }
            case "ticks" -> ticks(Integer.parseInt(words[1]));
            case "look" -> look();
            case "move" -> mc.player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
            case "turn" -> { mc.player.setYRot(Float.parseFloat(words[1])); mc.player.setXRot(Float.parseFloat(words[2])); }
            case "dimension" -> {
                ResourceKey<Level> dimension = switch (words[1]) {
                    case "overworld" -> Level.OVERWORLD;
                    case "nether" -> Level.NETHER;
                    case "end" -> Level.END;
                    default -> throw new IllegalArgumentException("dimension: overworld, nether or end");
                };
                mc.changeDimension(dimension);
                double y = mc.standingHeight(dimension, mc.player.getX(), mc.player.getZ());
                if (!Double.isNaN(y)) mc.player.setPos(mc.player.getX(), y, mc.player.getZ());
            }
            case "die" -> mc.player.setHealth(0.0F);
            case "player" -> mc.otherPlayer(words[1], Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
            case "modmenu" -> mc.setScreen(modConfigScreen(words[1], screen));
            case "resize" -> mc.resizeDisplay(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "join" -> mc.joinServer(words[1], rest.substring(words[1].length()).strip(), SEED);
            case "quit" -> {
                return false;
            }
            default -> out.println("unknown: " + line);
        }
        return true;
    }

    /** A click, in the chat screen, on the newest chat text reading `text` that runs a command: the command is sent. */
    private void chatLink(String text) {
        List<Component> chat = mc.gui.hud.getChat().messages();
        for (int i = chat.size() - 1; i >= 0; i--) {
            String command = linkCommand(chat.get(i), text);
            if (command != null) {
                mc.player.connection.sendCommand(command.startsWith("/") ? command.substring(1) : command);
                return;
            }
        }
        throw new IllegalArgumentException("No chat link reads " + text);
    }

    private static String linkCommand(Component part, String text) {
        if (part.getStyle().getClickEvent() instanceof ClickEvent.RunCommand run && part.getString().equals(text)) return run.command();
        for (Component sibling : part.getSiblings()) {
            String command = linkCommand(sibling, text);
            if (command != null) return command;
        }
        return null;
    }

    /**
     * A key pressed and released: a scancode or a key name (M, ESCAPE, LEFT_SHIFT, PAGE_UP), with
     * optional shift+, ctrl+ and alt+ in front. With no screen open it clicks the key mappings bound
     * to it; otherwise the screen takes the press. Held for the given client ticks before the release.
     */
    private void key(String spec, int ticks) {
        String[] parts = spec.toLowerCase(Locale.ROOT).split("\\+");
        int modifiers = 0;
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < parts.length - 1; i++) {
            switch (parts[i]) {
                case "shift" -> { modifiers |= KeyEvent.MOD_SHIFT; held.add(225); }
                case "ctrl" -> { modifiers |= KeyEvent.MOD_CONTROL; held.add(224); }
                case "alt" -> { modifiers |= KeyEvent.MOD_ALT; held.add(226); }
                default -> throw new IllegalArgumentException("Unknown modifier: " + parts[i]);
            }
        }
        int code = scancode(parts[parts.length - 1]);
        InputConstants.Key key = InputConstants.Type.KEYBOARD.getOrCreate(code);
        held.add(code);
        held.forEach(k -> InputConstants.setKeyDown(k, true));
        Screen screen = mc.gui.screen();
        if (screen == null) {
            KeyMapping.set(key, true);
            KeyMapping.click(key);
        } else {
            screen.keyPressed(new KeyEvent(code, modifiers));
        }
        ticks(ticks);
        KeyMapping.set(key, false);
        held.forEach(k -> InputConstants.setKeyDown(k, false));
    }

    /** Client ticks, each followed by a frame. */
    private void ticks(int n) {
        long pace = Long.getLong("voxymap.tickMillis", 0L) * 1_000_000L;
        for (int i = n; i > 0 && mc.isRunning(); i--) {
            long due = System.nanoTime() + pace;
            mc.tick();
            mc.extractFrame(mouseX, mouseY);
            for (long left; (left = due - System.nanoTime()) > 0; ) LockSupport.parkNanos(left);
        }
    }

    private static int scancode(String name) {
        if (name.matches("\\d+")) return Integer.parseInt(name);
        String saved = "key.keyboard." + name.replace('_', '.');
        for (int code = 0; code < 256; code++) {
            if (InputConstants.Type.KEYBOARD.getOrCreate(code).getName().equals(saved)) return code;
        }
        throw new IllegalArgumentException("Unknown key: " + name);
    }

    /** A mouse event at a GUI position (button 1 left, 3 right); the mouse stays there for later frames. */
    private MouseButtonEvent mouse(String x, String y, String button) {
        mouseX = (int) Double.parseDouble(x);
        mouseY = (int) Double.parseDouble(y);
        return new MouseButtonEvent(Double.parseDouble(x), Double.parseDouble(y), new MouseButtonInfo(Integer.parseInt(button), 0));
    }

    /** What the last frame drew (the screen and its text lines), where the player is, and the chat's new lines. */
    private void look() {
        Screen screen = mc.gui.screen();
        out.println("screen " + (screen == null ? "none" : screen.getClass().getName()));
        for (GuiRenderState.Text text : mc.gui.guiRenderState().texts) {
            out.println("text " + text.x() + " " + text.y() + " " + text.text());
        }
        out.printf(Locale.ROOT, "player %s %.1f %.1f %.1f health %.0f%n", mc.level.dimension().identifier(),
                mc.player.getX(), mc.player.getY(), mc.player.getZ(), mc.player.getHealth());
        List<Component> chat = mc.gui.hud.getChat().messages();
        for (int i = chatSeen; i < chat.size(); i++) out.println("chat " + chat.get(i).getString());
        chatSeen = chat.size();
    }
}
