// Stand-in launcher (not part of Minecraft/Forge): does Forge's and the game's part of a start and no more. It loads the
// mod (constructs the @Mod class, registers its @Mod.EventBusSubscriber classes, posts the mod-bus events), starts a
// server with one overworld in a world folder, ticks it 20 times a second and reads console lines (see README).
package standin;

import com.mojang.authlib.GameProfile;
import java.io.*;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.gametest.framework.GameTestRegistry;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterGameTestsEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.GameData;
import net.minecraftforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Launcher {
    static {
        // The game's log goes to standard output, in order with command output, at INFO (also under mvn -q, which
        // lowers slf4j-simple's default level through this same property); log4j's fallback logger shows INFO too.
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.apache.logging.log4j.simplelog.level", "INFO");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }
    private static final Logger LOGGER = LoggerFactory.getLogger("Launcher");
    private static List<Class<?>> scanned;
    private static boolean clientRegistered;

    private Launcher() {}

    /** Console start: the world folder is the first argument, else -Dstandin.runDir, else run/. -Dstandin.client=false: no client. */
    public static void main(String[] args) throws Exception {
        Path runDir = Path.of(args.length > 0 ? args[0] : System.getProperty("standin.runDir", "run"));
        Handle game = start(runDir, !"false".equals(System.getProperty("standin.client")));
        LOGGER.info("Reading console lines; {}", Verbs.HELP);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) lines.add(l);
            } catch (IOException ignored) {
                // end of input
            }
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        int waiting = 0;
        while (!game.isStopped()) {
            for (String line; waiting == 0 && (line = lines.poll()) != null && !game.isStopped(); ) {
                String t = line.trim();
                if (t.startsWith("wait ")) waiting = Integer.parseInt(t.substring(5).trim());
                else game.run(t);
            }
            if (game.isStopped()) break;
            game.tick(1);
            if (waiting > 0) waiting--;
            nextTick += 50_000_000L;
            long sleep = nextTick - System.nanoTime();
            if (sleep > 0) Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            else if (sleep < -2_000_000_000L) nextTick = System.nanoTime(); // can't keep up: skip ahead
        }
        System.exit(0); // like the game: threads a mod left running do not keep the process alive
    }

    /** Loads the mod and starts a server in runDir; with a client, client-side subscribers and events are in too. */
    public static Handle start(Path runDir, boolean withClient) {
        resetHost();
        FMLPaths.setGameDir(runDir);
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Dist dist = withClient ? Dist.CLIENT : null;
        for (Class<?> c : scan()) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod == null) continue;
            LOGGER.info("Constructing mod {} ({})", mod.value(), c.getName());
            ModList.get().addLoaded(mod.value());
            try {
                c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct " + c.getName(), e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e);
            }
        }
        for (Class<?> c : scan()) {
            Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
            if (sub == null || (sub.value().length > 0 && !Arrays.asList(sub.value()).contains(dist))) continue;
            (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
        }
        for (ForgeRegistry<?> registry : ForgeRegistries.ALL) modBus.post(new RegisterEvent(registry));
        for (ModConfig config : ModLoadingContext.loadConfigs()) modBus.post(new ModConfigEvent.Loading(config));
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        // The client lives as long as the process, like the game's: its key mappings and overlays are registered once.
        if (withClient && !clientRegistered) {
            Minecraft.m_91087_().postRegistrationEvents(modBus);
            clientRegistered = true;
        }
        modBus.post(new RegisterGameTestsEvent());
        for (Class<?> c : scan()) if (c.isAnnotationPresent(GameTestHolder.class)) GameTestRegistry.register(c);

        GameData.postMissingMappings(runDir);
        Handle handle = new Handle(runDir, withClient);
        handle.server.startServer();
        return handle;
    }

    /** Forgets what the previous start left in the host's statics: buses, server, channels, tests, client. */
    private static void resetHost() {
        MinecraftForge.EVENT_BUS = new EventBus();
        FMLJavaModLoadingContext.reset();
        SimpleChannel.reset();
        TestCommand.reset();
        GameTestRegistry.reset();
        Minecraft.m_91087_().leave();
    }

    /** Classes of the mod's code folder (or jar) carrying @Mod, @Mod.EventBusSubscriber or @GameTestHolder, by name. */
    static synchronized List<Class<?>> scan() {
        if (scanned != null) return scanned;
        List<String> names = new ArrayList<>();
        try {
            Path root = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isDirectory(root)) {
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator)
                        if (marked(Files.readAllBytes(p))) names.add(root.relativize(p).toString().replace(File.separatorChar, '/'));
                }
            } else {
                try (JarFile jar = new JarFile(root.toFile())) {
                    for (var e : Collections.list(jar.entries()))
                        if (e.getName().endsWith(".class") && marked(jar.getInputStream(e).readAllBytes())) names.add(e.getName());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not scan the mod's classes", e);
        }
        Collections.sort(names);
        List<Class<?>> out = new ArrayList<>();
        for (String n : names) {
            try {
                Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Launcher.class.getClassLoader());
                if (c.isAnnotationPresent(Mod.class) || c.isAnnotationPresent(Mod.EventBusSubscriber.class) || c.isAnnotationPresent(GameTestHolder.class))
                    out.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Skipping {}: {}", n, e.toString());
            }
        }
        return scanned = out;
    }

    /** Cheap pre-filter: the annotation's descriptor appears in the class file's constant pool. */
    private static boolean marked(byte[] classFile) {
        String s = new String(classFile, StandardCharsets.ISO_8859_1);
        return s.contains("Lnet/minecraftforge/fml/common/Mod;") || s.contains("Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;")
            || s.contains("Lnet/minecraftforge/gametest/GameTestHolder;");
    }

    /** A running game: run console lines, tick, stop. Output of console commands is printed and returned. */
    public static final class Handle {
        public final MinecraftServer server;
        private final boolean withClient;
        private final StringBuilder output = new StringBuilder();
        private ServerPlayer clientPlayer;
        private boolean stopped;

        private Handle(Path worldDir, boolean withClient) {
            this.withClient = withClient;
            this.server = new MinecraftServer(worldDir, this::print);
        }

        synchronized void print(Component msg) {
            String text = msg.getString();
            System.out.println(text);
            output.append(text).append('\n');
        }

        private synchronized String since(int mark) { return output.substring(Math.min(mark, output.length())); }

        void print(String text) { print(Component.m_237113_(text)); }

        /** Adds to the output without printing (for text something else already printed). */
        synchronized void record(String text) { output.append(text).append('\n'); }

        /** Runs one console line (a command or a verb); returns what it printed. */
        public String run(String line) {
            int mark = output.length();
            try {
                Verbs.run(this, line);
            } catch (RuntimeException e) {
                LOGGER.error("'{}' failed", line, e);
                print(Component.m_237113_("Error: " + e));
            }
            return since(mark);
        }

        /** A console command (op level 4); returns its output. */
        public String command(String command) {
            int mark = output.length();
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command);
            return since(mark);
        }

        /** Runs n game ticks (server, then packets to the client and a client tick); returns what they printed. */
        public String tick(int n) {
            int mark = output.length();
            for (int i = 0; i < n && !stopped; i++) {
                server.tickServer();
                if (clientPlayer != null) {
                    SimpleChannel.deliver(true);
                    Minecraft.m_91087_().m_91398_();
                }
            }
            return since(mark);
        }

        /** Everything printed so far. */
        public synchronized String output() { return output.toString(); }
        public ServerPlayer clientPlayer() { return clientPlayer; }
        public boolean isStopped() { return stopped; }

        /** A player joins the overworld; the first one on a start with a client gets the in-process client. */
        public ServerPlayer join(String name, int opLevel) {
            ServerLevel level = server.overworld();
            ServerPlayer player = new ServerPlayer(server, level,
                new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
            server.m_6846_().placeNewPlayer(player, opLevel);
            if (withClient && clientPlayer == null) {
                SimpleChannel.connect(player);
                Minecraft.m_91087_().join(player);
                clientPlayer = player;
            }
            return player;
        }

        public void leave(ServerPlayer player) {
            if (player == clientPlayer) {
                SimpleChannel.disconnect();
                Minecraft.m_91087_().leave();
                clientPlayer = null;
            }
            server.m_6846_().remove(player);
        }

        /** Posts stopping/stopped, saves, and resets the host's statics. */
        public void stop() {
            if (stopped) return;
            stopped = true;
            if (clientPlayer != null) leave(clientPlayer);
            server.stopServer();
            GameData.saveSnapshot(server.m_129843_(net.minecraft.world.level.storage.LevelResource.f_78182_));
            resetHost();
        }
    }
}
