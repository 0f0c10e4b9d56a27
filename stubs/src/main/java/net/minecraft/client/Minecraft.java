// Stand-in for net.minecraft.client.Minecraft: the client singleton holding the game's state in plain fields; joins a singleplayer world or a server, ticks and extracts frames.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.function.Consumer;

import de.johni0702.minecraft.bobby.FakeChunkStorage;
import me.cortex.voxy.client.core.IVoxyRenderSystemHolder;
import me.cortex.voxy.commonImpl.VoxyCommon;
import me.cortex.voxy.commonImpl.VoxyInstance;
import me.cortex.voxy.commonImpl.WorldIdentifier;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.ClientAsset;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.WorldData;

public class Minecraft {
    private static final String PLAYER_NAME = "Player";
    private static final int RESPAWN_TICKS = 20;

    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public Font font = new Font();
    public Gui gui = new Gui();
    public GameRenderer gameRenderer = new GameRenderer();
    public ClientLevel level;
    public LocalPlayer player;
    /** The entity the camera follows; null means the player. */
    public Entity cameraEntity;

    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Window window = new Window(854, 480);
    private final DeltaTracker deltaTracker = new DeltaTracker();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final BlockColors blockColors = new BlockColors();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final PackRepository resourcePackRepository = new PackRepository();
    private final ResourceManager resourceManager = new ResourceManager(Minecraft.class.getClassLoader());
    private final TextInputManager textInputManager = new TextInputManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    public ClientPacketListener connection;
    public ServerData currentServer;
    public IntegratedServer singleplayerServer;
    /** The server whose world the player is in: the integrated one in singleplayer, else the joined one. */
    private MinecraftServer host;
    /** What the level render stage of the last frame was handed (beacon beams). */
    public SubmitNodeCollector levelSubmits = new SubmitNodeCollector();
    /** Set by whoever renders frames. */
    public int fps;
    public long frameTimeNs;
    private volatile boolean running = true;
    /** Receives createFreshLevel requests; without one, the request does nothing. */
    public Consumer<WorldOpenFlows.Request> worldCreator;
    private int deathTicks;
    /** The level whose chunks arrive; one tick behind a level change. */
    private ClientLevel chunksFor;
    private int ticks;
    private int framesThisSecond;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gameThread = Thread.currentThread();
        this.options = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        gui.setScreen(screen);
    }

    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
    }

    public Window getWindow() {
        return window;
    }

    /** The window resized: its GUI scale again, and the open screen laid out at the new GUI size. */
    public void resizeDisplay(int width, int height) {
        window.setSize(width, height);
        Screen screen = gui.screen();
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public TextInputManager textInputManager() {
        return textInputManager;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    public int getFps() {
        return fps;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task now on the game thread, otherwise queues it for {@link #runAllTasks()}. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            synchronized (tasks) {
                tasks.add(task);
            }
        }
    }

    /** Runs the tasks other threads queued; the game loop calls it once a tick. */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) return;
            task.run();
        }
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Opens a singleplayer world of the seed: an integrated server (commands allowed), the connection
     * to it, and the player at the overworld's spawn. Chunks arrive with the next tick.
     */
    public void startSingleplayer(String levelName, long seed) {
        Path folder = gameDirectory.toPath().resolve("saves").resolve(levelName);
        try {
            Files.createDirectories(folder);
        } catch (IOException e) {
            throw new UncheckedIOException("Could not create the world folder " + folder, e);
        }
        IntegratedServer server = new IntegratedServer(this, folder, new WorldData(levelName), new WorldOptions(seed, true, false));
        singleplayerServer = server;
        currentServer = null;
        join(server, server::handleChat, server::handleCommand, true);
    }

    /**
     * Joins the multiplayer server at the address, a world of the seed run in this process: its
     * status ping gives the message of the day, then the connection is made and the player, no
     * operator, spawns in the overworld.
     */
    public void joinServer(String address, String motd, long seed) {
        DedicatedServer server = new DedicatedServer(this, gameDirectory.toPath().resolve("servers").resolve(address),
                new WorldData(address), new WorldOptions(seed, true, false), motd);
        currentServer = new ServerData(address);
        currentServer.motd = Component.literal(server.getMotd());
        singleplayerServer = null;
        join(server, server::handleChat, server::handleCommand, false);
    }

    /** A new connection to the server, its player list, and the player at the overworld's spawn. */
    private void join(MinecraftServer server, Consumer<String> chat, Consumer<String> commands, boolean operator) {
        host = server;
        connection = new ClientPacketListener();
        connection.chatReceiver = chat;
        connection.commandReceiver = commands;
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8));
        Identifier skin = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
        connection.players.put(id, new PlayerInfo(new PlayerSkin(new ClientAsset.Texture(skin, skin))));
        player = new LocalPlayer(PLAYER_NAME, id, connection);
        player.permissions = permission -> operator;
        level = null;
        respawn();
    }

    /** Moves the player into the level of another dimension (same coordinates), as the server tells the client. */
    public void changeDimension(ResourceKey<Level> dimension) {
        ServerLevel source = host.getLevel(dimension);
        if (level != null) {
            level.entities.remove(player);
            ServerLevel old = host.getLevel(level.dimension());
            for (ChunkPos pos : List.copyOf(level.chunks.keySet())) old.unloadChunk(pos);
            chunksUnloaded(old, level.chunks.values());
        }
        ClientLevel next = new ClientLevel(dimension, BiomeManager.obfuscateSeed(source.getSeed()));
        next.gameTime = source.gameTime;
        next.clockTime = source.clockTime;
        next.entities.add(player);
        next.entities.addAll(source.entities);
        level = next;
        voxyLevelChanged();
    }

    /**
     * The feet height of the highest place in the column to stand on (a non-air block under two air
     * blocks, below the dimension's roof), or NaN where there is none (the End's void).
     */
    public double standingHeight(ResourceKey<Level> dimension, double x, double z) {
        ServerLevel source = host.getLevel(dimension);
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        LevelChunk chunk = source.getChunk(bx >> 4, bz >> 4);
        int top = Math.min(source.getMaxY(), source.getMinY() + source.dimensionType().logicalHeight() - 1);
        for (int y = top - 1; y > source.getMinY(); y--) {
            if (!chunk.getBlockState(new BlockPos(bx, y - 1, bz)).isAir()
                    && chunk.getBlockState(new BlockPos(bx, y, bz)).isAir()
                    && chunk.getBlockState(new BlockPos(bx, y + 1, bz)).isAir()) {
                return y;
            }
        }
        return Double.NaN;
    }

    /**
     * Another player of the world at the position in the player's dimension, as the server tells the
     * client: the first time it joins (player list entry with the default skin, and the level), later it moves.
     */
    public RemotePlayer otherPlayer(String name, double x, double y, double z) {
        ServerLevel source = host.getLevel(level.dimension());
        RemotePlayer other = null;
        for (Entity entity : level.entities) {
            if (entity instanceof RemotePlayer remote && remote.getName().getString().equals(name)) other = remote;
        }
        if (other == null) {
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            Identifier skin = Identifier.withDefaultNamespace("textures/entity/player/wide/steve.png");
            connection.players.put(id, new PlayerInfo(new PlayerSkin(new ClientAsset.Texture(skin, skin))));
            other = new RemotePlayer(name, id);
            source.entities.add(other);
            level.entities.add(other);
        }
        other.setPos(x, y, z);
        other.xo = x;
        other.yo = y;
        other.zo = z;
        return other;
    }

    /** Full health at the overworld's spawn: the first dry column found going out from 0, 0. */
    private void respawn() {
        deathTicks = 0;
        player.setHealth(20.0F);
        if (level == null || !level.dimension().equals(Level.OVERWORLD)) changeDimension(Level.OVERWORLD);
        var generator = host.overworld().getGenerator();
        int spawnX = 0;
        int spawnZ = 0;
        search:
        for (int r = 0; r <= 512; r += 16) {
            for (int dz = -r; dz <= r; dz += 16) {
                for (int dx = -r; dx <= r; dx += 16) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r && generator.overworldHeight(dx, dz) >= level.getSeaLevel()) {
                        spawnX = dx;
                        spawnZ = dz;
                        break search;
                    }
                }
            }
        }
        double y = standingHeight(Level.OVERWORLD, spawnX + 0.5, spawnZ + 0.5);
        player.setPos(spawnX + 0.5, Double.isNaN(y) ? level.getSeaLevel() : y, spawnZ + 0.5);
        player.xo = player.getX();
        player.yo = player.getY();
        player.zo = player.getZ();
    }

    /**
     * One client tick: queued tasks, the server's tick, the level's time from the server, death and
     * respawn, chunks loaded around the player (from the tick after a level change), the HUD's and the screen's
     * tick and then END_CLIENT_TICK.
     */
    public void tick() {
        runAllTasks();
        if (host != null) host.tick();
        if (level != null && player != null) {
            player.xo = player.getX();
            player.yo = player.getY();
            player.zo = player.getZ();
            player.yRotO = player.getYRot();
            if (player.getHealth() <= 0 && ++deathTicks >= RESPAWN_TICKS) respawn();
            ServerLevel source = host.getLevel(level.dimension());
            level.gameTime = source.gameTime;
            level.clockTime = source.clockTime;
            // The server sends a new level's chunks once the client has taken the level: from its next tick on.
            if (chunksFor == level) updateChunks(source);
            else chunksFor = level;
        }
        Screen screen = gui.screen();
        gui.hud.tick();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (++ticks % 20 == 0) {
            fps = framesThisSecond;
            framesThisSecond = 0;
        }
    }

    /** Keeps the chunks within the render distance of the player loaded, nearest first; each new one fires CHUNK_LOAD. */
    private void updateChunks(ServerLevel source) {
        int radius = options.getEffectiveRenderDistance();
        ChunkPos center = player.chunkPosition();
        List<LevelChunk> unloaded = new ArrayList<>();
        for (ChunkPos pos : List.copyOf(level.chunks.keySet())) {
            if (Math.max(Math.abs(pos.x() - center.x()), Math.abs(pos.z() - center.z())) > radius) {
                unloaded.add(level.chunks.remove(pos));
                source.unloadChunk(pos);
            }
        }
        chunksUnloaded(source, unloaded);
        for (int r = 0; r <= radius; r++) {
            for (int dz = -r; dz <= r; dz++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    ChunkPos pos = new ChunkPos(center.x() + dx, center.z() + dz);
                    if (level.chunks.containsKey(pos)) continue;
                    LevelChunk chunk = source.getChunk(pos.x(), pos.z());
                    level.chunks.put(pos, chunk);
                    ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
                }
            }
        }
    }

    /**
     * One frame into a fresh GUI render state: the camera placed at the viewer's eyes, the level
     * render stage, the HUD elements (unless hidden), then the open screen over them.
     */
    public void extractFrame(int mouseX, int mouseY) {
        long start = System.nanoTime();
        gui.guiRenderState().reset();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(gui.guiRenderState(), window.getGuiScaledWidth(), window.getGuiScaledHeight());
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Entity viewer = getCameraEntity();
        if (level != null && viewer != null) {
            var camera = gameRenderer.mainCamera();
            camera.position = viewer.getEyePosition();
            camera.yRot = viewer.getYRot();
            camera.xRot = viewer.getXRot();
            camera.initialized = true;
            levelSubmits = new SubmitNodeCollector();
            LevelRenderEvents.AFTER_TRANSLUCENT_FEATURES.invoker()
                    .afterTranslucentFeatures(new LevelRenderContext(new PoseStack(), levelSubmits));
            if (!gui.hud.isHidden()) {
                HudElementRegistry.extractAll(graphics, deltaTracker);
                gui.hud.extract(graphics, font);
            }
        }
        Screen screen = gui.screen();
        if (screen != null) {
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        framesThisSecond++;
        frameTimeNs = System.nanoTime() - start;
    }

    /** With Bobby present, what it does with chunks the client lets go: keeps them in its cache. */
    private void chunksUnloaded(ServerLevel source, Collection<LevelChunk> chunks) {
        if (chunks.isEmpty() || !FabricLoader.getInstance().isModLoaded("bobby")) return;
        FakeChunkStorage.save(this, source.dimension(), BiomeManager.obfuscateSeed(source.getSeed()), chunks);
    }

    /** With Voxy present, what its own hooks do on a world change: its instance, and a renderer for the new level's world. */
    private void voxyLevelChanged() {
        if (!FabricLoader.getInstance().isModLoaded("voxy")) return;
        if (VoxyCommon.instance == null) VoxyCommon.instance = new VoxyInstance();
        IVoxyRenderSystemHolder old = IVoxyRenderSystemHolder.CURRENT.get();
        if (old != null) old.voxy$shutdownRenderer();
        IVoxyRenderSystemHolder holder = new IVoxyRenderSystemHolder.Basic(WorldIdentifier.of(level));
        holder.voxy$createRenderer();
        IVoxyRenderSystemHolder.CURRENT.set(holder);
    }
}
