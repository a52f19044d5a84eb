// Stand-in for net.minecraft.client.Minecraft (Minecraft API, not the real one): called members only, plus the hooks
// the launcher uses to drive the one in-process client: join/leave, tick, key, click, type, scroll and screenshot.
// No world is rendered: a screenshot holds a plain backdrop, the open screen, chat, action bar and the mod overlays.
package net.minecraft.client;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;
    // Window size in GUI pixels; screenshots are drawn at GUI_SCALE image pixels per GUI pixel.
    public static final int GUI_SCALE = 2;
    public int guiWidth = 960, guiHeight = 540;

    public ClientLevel f_91073_; // level
    public LocalPlayer f_91074_; // player
    public Options f_91066_ = new Options(); // options
    public Screen f_91080_; // screen
    public final Font f_91062_ = new Font(); // font
    public final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
    public final List<String> chat = new ArrayList<>(); // every message shown to the player, oldest first
    private final List<Long> chatTicks = new ArrayList<>();
    private String actionBar;
    private long actionBarTick, ticks;
    private final ForgeGui gui = new ForgeGui(this);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Set<KeyMapping> releaseAfterTick = new HashSet<>();
    private volatile Thread thread = Thread.currentThread();
    private double mouseX, mouseY;

    public static synchronized Minecraft m_91087_() { // getInstance
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    // Posts the client registration events on the mod bus; the mappings join fresh options, the overlays this client.
    // (Each launcher start registers anew, so what an earlier start registered is dropped first.)
    public synchronized void postRegistrationEvents(IEventBus modBus) {
        f_91066_ = new Options();
        overlays.clear();
        modBus.post(new RegisterKeyMappingsEvent(f_91066_));
        modBus.post(new RegisterGuiOverlaysEvent(overlays));
    }

    // The joined player's client: the level reads the server level, the player mirrors the server player.
    public synchronized void join(ServerPlayer serverPlayer) {
        f_91073_ = new ClientLevel(serverPlayer.m_9236_());
        f_91074_ = new LocalPlayer(f_91073_, serverPlayer);
    }

    public synchronized void leave() {
        if (f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        m_91152_(null);
        chat.clear();
        chatTicks.clear();
        actionBar = null;
        f_91074_ = null;
        f_91073_ = null;
    }

    // setScreen: the new screen is laid out for the window; opening one releases held keys.
    public synchronized void m_91152_(Screen s) {
        f_91080_ = s;
        if (s != null) {
            for (KeyMapping k : f_91066_.f_92059_) k.m_7249_(false);
            s.m_6575_(this, guiWidth, guiHeight);
        }
    }

    public boolean m_18695_() { return Thread.currentThread() == thread; } // isSameThread

    // Runs at once on the client thread, otherwise at the start of the next client tick.
    public void execute(Runnable r) {
        if (m_18695_()) r.run();
        else tasks.add(r);
    }

    // tick: queued tasks, ClientTickEvent START, screen tick, local player tick, ClientTickEvent END.
    public synchronized void m_91398_() {
        thread = Thread.currentThread();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        ticks++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (f_91074_ != null) {
            f_91074_.mirror();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, f_91074_));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, f_91074_));
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        for (KeyMapping k : releaseAfterTick) k.m_7249_(false);
        releaseAfterTick.clear();
    }

    // Key verb. With a screen open the key goes to it ("escape", "enter", "tab", "backspace" or a mapping's key);
    // otherwise the named mapping is pressed for one tick. False when nothing took the key.
    public synchronized boolean pressKey(String name) {
        KeyMapping k = mapping(name);
        if (f_91080_ != null) {
            int code = switch (name) {
                case "escape" -> 256; case "enter" -> 257; case "tab" -> 258; case "backspace" -> 259;
                default -> k == null ? -1 : k.keyCode();
            };
            return code >= 0 && f_91080_.m_7933_(code, 0, 0);
        }
        if (k == null) return false;
        k.press();
        releaseAfterTick.add(k);
        return true;
    }

    // Holds a mapping down (or releases it) until changed again.
    public synchronized boolean holdKey(String name, boolean down) {
        KeyMapping k = mapping(name);
        if (k == null) return false;
        if (down) k.press();
        else k.m_7249_(false);
        return true;
    }

    // Left click at a GUI point: to the screen if one is open, else the attack key.
    public synchronized boolean click(double x, double y) {
        mouseX = x;
        mouseY = y;
        if (f_91080_ != null) return f_91080_.m_6375_(x, y, 0);
        return pressKey(f_91066_.f_92096_.m_90860_());
    }

    public synchronized boolean scroll(double x, double y, double delta) {
        mouseX = x;
        mouseY = y;
        return f_91080_ != null && f_91080_.m_6050_(x, y, delta);
    }

    // Types into the open screen's focused widget; '\b' is backspace and '\n' enter.
    public synchronized boolean type(String text) {
        if (f_91080_ == null) return false;
        boolean any = false;
        for (char c : text.toCharArray()) {
            any |= c == '\b' ? f_91080_.m_7933_(259, 0, 0) : c == '\n' ? f_91080_.m_7933_(257, 0, 0) : f_91080_.m_5534_(c, 0);
        }
        return any;
    }

    // A message the client shows its player: chat, or the action bar above the hotbar.
    public synchronized void showMessage(String text, boolean actionBarMessage) {
        LOGGER.info("[Client {}] {}", actionBarMessage ? "action bar" : "chat", text);
        if (actionBarMessage) {
            actionBar = text;
            actionBarTick = ticks;
        } else {
            receiveChat(text);
        }
    }

    // The last action-bar text (null before any), for tests of what the player was shown.
    public synchronized String lastActionBar() { return actionBar; }

    // A chat line from the server (already printed there).
    public synchronized void receiveChat(String text) {
        chat.add(text);
        chatTicks.add(ticks);
    }

    // Saves the window as a PNG: backdrop, screen, then the HUD (chat for 10 s, action bar for 3 s, the registered
    // overlays in order). The HUD is drawn only in a level, and after the screen so it stays visible.
    public synchronized void screenshot(Path png) throws IOException {
        BufferedImage image = new BufferedImage(guiWidth * GUI_SCALE, guiHeight * GUI_SCALE, BufferedImage.TYPE_INT_RGB);
        GuiGraphics g = new GuiGraphics(image, GUI_SCALE);
        try {
            g.m_280509_(0, 0, guiWidth, guiHeight, 0xFF202020);
            if (f_91080_ != null) f_91080_.m_88315_(g, (int) mouseX, (int) mouseY, 0.0F);
            if (f_91073_ != null) {
                int line = 0;
                for (int i = chat.size() - 1; i >= 0 && line < 10 && ticks - chatTicks.get(i) < 200; i--, line++) {
                    int y = guiHeight - 48 - line * 9;
                    g.m_280509_(2, y - 1, 322, y + 8, 0x80000000);
                    g.m_280056_(f_91062_, chat.get(i), 4, y, 0xFFFFFF, true);
                }
                if (actionBar != null && ticks - actionBarTick < 60) g.m_280137_(f_91062_, actionBar, guiWidth / 2, guiHeight - 68, 0xFFFFFF);
                for (IGuiOverlay overlay : overlays.values()) overlay.render(gui, g, 0.0F, guiWidth, guiHeight);
            }
        } finally {
            g.dispose();
        }
        Path dir = png.toAbsolutePath().getParent();
        if (dir != null) Files.createDirectories(dir);
        ImageIO.write(image, "png", png.toFile());
    }

    private KeyMapping mapping(String name) {
        for (KeyMapping k : f_91066_.f_92059_) if (k.m_90860_().equals(name)) return k;
        return null;
    }
}
