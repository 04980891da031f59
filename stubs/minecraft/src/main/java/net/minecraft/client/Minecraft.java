/*
 * Stand-in for the game's Minecraft (Minecraft and Fabric are not served): the client: its parts, task queue, tick, join and level.
 */
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui;
    public final MouseHandler mouseHandler = new MouseHandler();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public Level level;
    public AbstractClientPlayer player;
    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final ResourceManager resourceManager = new ResourceManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();
    private ClientPacketListener connection;
    private ServerData currentServer;

    /** Made once, on the client thread, by the host. */
    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.gui = new Gui(this);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One line of what the game did, for whoever watches the host. */
    public static synchronized void report(String line) {
        System.out.println(line);
        System.out.flush();
    }

    /** Queued; the client thread runs it with the other tasks. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** The client thread runs every queued task. */
    public void runTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public Thread getRunningThread() {
        return thread;
    }

    public Window getWindow() {
        return window;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    /** Joins a server at ip: a connection, a player in the overworld, then the join event. */
    public void joinServer(String ip, Set<String> serverChannels) {
        currentServer = new ServerData(ip);
        connection = new ClientPacketListener(serverChannels);
        player = new AbstractClientPlayer(UUID.nameUUIDFromBytes(("player:" + ip).getBytes()), connection);
        setLevel("minecraft:overworld");
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, this);
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        gui.setScreen(null);
        connection = null;
        currentServer = null;
        player = null;
        level = null;
    }

    /** Moves the player to another level (dimension). */
    public void setLevel(String dimension) {
        level = new Level(Identifier.tryParse(dimension), player);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(this, level);
    }

    /** One client tick: the player's clock, the open screen, then the tick event. */
    public void tick() {
        if (player != null) {
            player.tickCount++;
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }
}
