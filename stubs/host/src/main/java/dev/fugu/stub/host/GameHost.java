/*
 * Stand-in for the game itself: creates the client, calls the mod's client entrypoints, opens the
 * OpenAL device, then reads commands, one a line, from standard input and plays them to the game.
 * What the mod does is printed by the stand-in classes (c2s, command, chat, overlay, screen, and
 * what is drawn on render).
 */
package dev.fugu.stub.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import com.mojang.blaze3d.vertex.PoseStack;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.gui.screens.options.SoundOptionsScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;

import org.joml.Quaternionf;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;

public final class GameHost {
    private final Minecraft mc;
    private boolean running = true;

    private GameHost(Minecraft mc) {
        this.mc = mc;
    }

    public static void run(String modId, String version, List<String> entrypoints, String gameDir) throws Exception {
        FabricLoader.getInstance().addMod(modId, version);
        Minecraft.report("mod " + modId + " " + version);
        Minecraft mc = new Minecraft(new File(gameDir));
        for (String entrypoint : entrypoints) {
            ClientModInitializer init = (ClientModInitializer) Class.forName(entrypoint, true,
                    Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
            init.onInitializeClient();
            Minecraft.report("entrypoint " + entrypoint);
        }
        GameHost host = new GameHost(mc);
        host.openAudio();
        host.reportStartup();
        mc.runTasks();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (host.running && (line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                host.command(line);
            } catch (Exception e) {
                Minecraft.report("error " + line + ": " + e);
            }
            mc.runTasks();
        }
        System.exit(0);
    }

    /** The game opens its OpenAL device as the game does; ALSOFT_DRIVERS picks the output. */
    private void openAudio() {
        try {
            long device = ALC10.alcOpenDevice((CharSequence) null);
            if (device == 0L) {
                Minecraft.report("openal unavailable");
                return;
            }
            ALCCapabilities caps = ALC.createCapabilities(device);
            long context = ALC10.alcCreateContext(device, (int[]) null);
            ALC10.alcMakeContextCurrent(context);
            AL.createCapabilities(caps);
            Minecraft.report("openal " + ALC10.alcGetString(device, ALC10.ALC_DEVICE_SPECIFIER));
        } catch (Throwable t) {
            Minecraft.report("openal unavailable: " + t);
        }
    }

    /** What the mod set up: keys, HUD elements, payload channels and the classes mixins changed. */
    private void reportStartup() {
        for (KeyMapping key : KeyMapping.all()) {
            Minecraft.report("key " + key.getName() + " " + key.getKey());
        }
        HudElementRegistry.elements().keySet().forEach(id -> Minecraft.report("hud " + id));
        PayloadTypeRegistry.clientboundPlay().ids().forEach(id -> Minecraft.report("s2c " + id));
        PayloadTypeRegistry.serverboundPlay().ids().forEach(id -> Minecraft.report("c2s-channel " + id));
        for (Class<?> target : List.of(ChatComponent.class, mc.gameRenderer.getClass(),
                net.minecraft.client.gui.components.PlayerTabOverlay.class, SoundOptionsScreen.class, SoundManager.class)) {
            long changed = Arrays.stream(target.getDeclaredMethods()).filter(m -> m.getName().contains("fugu$")).count()
                    + Arrays.stream(target.getInterfaces()).filter(i -> i.getName().startsWith("dev.fugu")).count();
            Minecraft.report("mixin " + target.getSimpleName() + " " + changed);
        }
        Minecraft.report("ready");
    }

    private void command(String line) throws Exception {
        String[] a = line.split("\\s+");
        String rest = line.substring(a[0].length()).strip();
        Screen screen = mc.gui.screen();
        switch (a[0]) {
            case "join" -> mc.joinServer(a.length > 1 ? a[1] : "localhost",
                    new LinkedHashSet<>(Arrays.asList(a).subList(Math.min(2, a.length), a.length)));
            case "disconnect" -> mc.disconnect();
            case "level" -> mc.setLevel(a[1]);
            case "tick" -> {
                for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                    mc.tick();
                    mc.runTasks();
                }
            }
            case "sleep" -> {
                long until = System.currentTimeMillis() + Long.parseLong(a[1]);
                while (System.currentTimeMillis() < until) {
                    mc.runTasks();
                    Thread.sleep(10);
                }
            }
            case "key" -> {
                int key = key(a[1]);
                if (screen != null) {
                    screen.keyPressed(new KeyEvent(key, 0, 0));
                } else {
                    KeyMapping.click(key);
                }
            }
            case "hold", "release" -> mc.getWindow().setKeyHeld(key(a[1]), a[0].equals("hold"));
            case "recv" -> receive(a[1], rest.substring(a[1].length()).strip().getBytes(StandardCharsets.UTF_8));
            case "recvfile" -> receive(a[1], Files.readAllBytes(Path.of(a[2])));
            case "chat" -> {
                int click = rest.indexOf(" /");
                Component message = Component.literal(click < 0 ? rest : rest.substring(0, click));
                if (click >= 0) {
                    message = message.withStyle(Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(rest.substring(click + 2))));
                }
                mc.gui.hud.getChat().addSystemMessage(message);
            }
            case "clickchat" -> {
                // The player opens the chat (if it is not open) and clicks the line.
                ChatScreen chat = screen instanceof ChatScreen open ? open : new ChatScreen();
                mc.gui.setScreen(chat);
                GuiMessage message = mc.gui.hud.getChat().lineAt(Integer.parseInt(a[1]));
                if (message != null) {
                    chat.handleComponentClicked(message.content().getStyle(), false);
                }
            }
            case "render" -> render();
            case "click" -> {
                MouseButtonEvent event = new MouseButtonEvent(Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                        a.length > 3 ? Integer.parseInt(a[3]) : 0);
                if (screen != null) {
                    screen.mouseClicked(event, false);
                    screen.mouseReleased(event);
                }
            }
            case "scroll" -> {
                if (screen != null) {
                    screen.mouseScrolled(Double.parseDouble(a[1]), Double.parseDouble(a[2]), 0, Double.parseDouble(a[3]));
                }
            }
            case "type" -> {
                if (screen != null) {
                    rest.chars().forEach(c -> screen.charTyped((char) c));
                }
            }
            case "drop" -> {
                if (screen != null) {
                    List<Path> paths = new ArrayList<>();
                    for (int i = 1; i < a.length; i++) {
                        paths.add(Path.of(a[i]));
                    }
                    screen.onFilesDrop(paths);
                }
            }
            case "move" -> mc.player.moveTo(Double.parseDouble(a[1]), Double.parseDouble(a[2]), Double.parseDouble(a[3]),
                    a.length > 4 ? Float.parseFloat(a[4]) : mc.player.getYRot());
            case "block" -> mc.level.setBlock(pos(a), Blocks.byName(a[4]));
            case "use" -> {
                UseBlockCallback.BlockHitResult hit = new UseBlockCallback.BlockHitResult(pos(a));
                for (InteractionHand hand : InteractionHand.values()) {
                    Minecraft.report("use " + hand + " " + UseBlockCallback.EVENT.invoker().interact(mc.player, mc.level, hand, hit));
                }
            }
            case "attack" -> Minecraft.report("attack " + AttackBlockCallback.EVENT.invoker()
                    .interact(mc.player, mc.level, InteractionHand.MAIN_HAND, pos(a), "up"));
            case "sound" -> new SoundManager().play(new SimpleSoundInstance(Identifier.tryParse(a[1]),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3]), Double.parseDouble(a[4])));
            case "fov" -> Minecraft.report(String.format(Locale.ROOT, "fov %.2f", mc.gameRenderer.getFov(0f)));
            case "tab" -> {
                GuiGraphicsExtractor g = graphics();
                List<PlayerInfo> rows = new ArrayList<>();
                for (AbstractClientPlayer p : mc.level.players()) {
                    rows.add(new PlayerInfo(new PlayerInfo.Profile(p.getUUID(), "player")));
                }
                mc.gui.hud.tabList().extractRenderState(g, g.guiWidth(), rows);
            }
            case "options" -> mc.gui.setScreen(new SoundOptionsScreen(screen, mc.options));
            case "inventory" -> mc.gui.setScreen(a.length > 1 && a[1].equals("creative") ? new CreativeModeInventoryScreen()
                    : new InventoryScreen(a.length > 1 && a[1].equals("book")));
            case "window" -> {
                mc.getWindow().setGuiScaledSize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                if (screen != null) {
                    screen.resize(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
                }
            }
            case "world" -> {
                PoseStack pose = new PoseStack();
                CameraRenderState camera = new CameraRenderState(mc.player.getEyePosition(),
                        new Quaternionf().rotationY((float) Math.toRadians(-mc.player.getYRot())));
                LevelRenderEvents.COLLECT_SUBMITS.invoker().collectSubmits(new LevelRenderContext(
                        new LevelRenderContext.LevelRenderState(camera), pose, new SubmitNodeCollector()));
            }
            case "quit" -> running = false;
            default -> Minecraft.report("unknown command " + a[0]);
        }
    }

    private void receive(String channel, byte[] data) {
        if (!ClientPlayNetworking.receive(Identifier.tryParse(channel), data)) {
            Minecraft.report("unhandled " + channel);
        }
    }

    /** One frame: the HUD elements, the chat, then the open screen and its after-draw listeners. */
    private void render() {
        Minecraft.report("render");
        GuiGraphicsExtractor g = graphics();
        HudElementRegistry.elements().values().forEach(e -> e.extractRenderState(g, DeltaTracker.ONE));
        int ticks = mc.player == null ? 0 : mc.player.tickCount;
        mc.gui.hud.getChat().extractRenderState(g, mc.font, ticks, 0, 0, ChatComponent.DisplayMode.BACKGROUND, false);
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.extractRenderState(g, 0, 0, 1f);
            ScreenEvents.afterExtract(screen).invoker().afterExtract(screen, g, 0, 0, 1f);
        }
    }

    private GuiGraphicsExtractor graphics() {
        return new GuiGraphicsExtractor(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
    }

    private static BlockPos pos(String[] a) {
        return new BlockPos(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
    }

    /** A GLFW key code by name: a letter or digit, F1..F12, a key name (ESCAPE, LEFT_CONTROL) or ] [ = -. */
    private static int key(String name) {
        String upper = name.toUpperCase(Locale.ROOT);
        if (upper.length() == 1 && Character.isLetterOrDigit(upper.charAt(0))) {
            return upper.charAt(0);
        }
        if (upper.matches("F([1-9]|1[0-2])")) {
            return GLFW.GLFW_KEY_F1 + Integer.parseInt(upper.substring(1)) - 1;
        }
        return switch (upper) {
            case "]" -> GLFW.GLFW_KEY_RIGHT_BRACKET;
            case "[" -> GLFW.GLFW_KEY_LEFT_BRACKET;
            case "=" -> GLFW.GLFW_KEY_EQUAL;
            case "-" -> GLFW.GLFW_KEY_MINUS;
            case "ESC", "ESCAPE" -> GLFW.GLFW_KEY_ESCAPE;
            case "ENTER" -> GLFW.GLFW_KEY_ENTER;
            case "TAB" -> GLFW.GLFW_KEY_TAB;
            case "BACKSPACE" -> GLFW.GLFW_KEY_BACKSPACE;
            case "LEFT_CONTROL", "CTRL" -> GLFW.GLFW_KEY_LEFT_CONTROL;
            case "LEFT_SHIFT", "SHIFT" -> GLFW.GLFW_KEY_LEFT_SHIFT;
            case "UP" -> GLFW.GLFW_KEY_UP;
            case "DOWN" -> GLFW.GLFW_KEY_DOWN;
            default -> throw new IllegalArgumentException("unknown key " + name);
        };
    }
}
