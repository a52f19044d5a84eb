// Stand-in for net.minecraft.server.MinecraftServer (Minecraft/Forge/mod API, not the real one): called members only,
// plus the lifecycle the launcher drives: start (levels load, starting, commands, started), 20 ticks a second, stop.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.gametest.framework.TestCommand;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.server.ServerLifecycleHooks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Consumer<Component> console;
    private StructureTemplateManager structureManager;
    private Thread serverThread;
    private int tickCount;
    private float averageTickTime;

    /** console receives what commands run as the console print. */
    public MinecraftServer(Path worldDir, Consumer<Component> console) {
        this.worldDir = worldDir;
        this.console = console;
    }

    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); }
    public ServerLevel overworld() { return m_129783_(); }
    /** One scoreboard for the server: the levels share it. */
    public net.minecraft.world.scores.Scoreboard getScoreboard() { return m_129783_().m_6188_(); }
    public Iterable<ServerLevel> m_129785_() { return levels.values(); }
    public Iterable<ServerLevel> getAllLevels() { return m_129785_(); }
    public ServerLevel m_129880_(ResourceKey<Level> dim) { return levels.get(dim); }
    /** Milliseconds per tick, smoothed as vanilla does. */
    public float m_129903_() { return averageTickTime; }
    public int m_129921_() { return tickCount; }
    public PlayerList m_6846_() { return playerList; }
    public Path m_129843_(LevelResource r) { return worldDir.resolve(r.m_78187_()).normalize(); }
    public Commands getCommands() { return commands; }

    public StructureTemplateManager m_236738_() {
        if (structureManager == null) structureManager = new StructureTemplateManager(worldDir);
        return structureManager;
    }

    /** Runs at once on the server thread, otherwise at the start of the next tick. */
    public void execute(Runnable r) {
        if (Thread.currentThread() == serverThread) r.run();
        else tasks.add(r);
    }

    /** The console as a command source: op level 4, at the overworld's origin. */
    public CommandSourceStack createCommandSourceStack() {
        // As the game does, the console stands at the world spawn: the top of the column at 0, 0.
        Vec3 spawn = new Vec3(0, overworld().m_6924_(Heightmap.Types.MOTION_BLOCKING, 0, 0), 0);
        return new CommandSourceStack(console, spawn, overworld(), 4, "Server", this, null);
    }

    public void logConsole(String text) {
        console.accept(Component.m_237113_(text));
    }

    /** Loads the overworld, posts starting, registers the game's and the mods' commands, posts started. */
    public void startServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.setCurrentServer(this);
        LOGGER.info("Starting server in {}", worldDir.toAbsolutePath());
        ServerLevel overworld = new ServerLevel(this, worldDir);
        levels.put(overworld.m_46472_(), overworld);
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(overworld));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(this));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this));
        LOGGER.info("Done! Server started with {} level(s)", levels.size());
    }

    /** One tick: queued work and arrived packets, server tick START, each level, players, game tests, END. */
    public void tickServer() {
        long start = System.nanoTime();
        serverThread = Thread.currentThread();
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        SimpleChannel.deliver(false);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        ++tickCount;
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, level));
            level.tickStandIn();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, level));
        }
        for (ServerPlayer p : playerList.m_11314_()) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
        }
        TestCommand.tickRunning();
        if (tickCount % 6000 == 0) saveAll();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
        averageTickTime = averageTickTime * 0.8F + (System.nanoTime() - start) / 1_000_000.0F * 0.2F;
    }

    public void saveAll() {
        for (ServerLevel level : levels.values()) {
            MinecraftForge.EVENT_BUS.post(new LevelEvent.Save(level));
            level.saveStandIn();
        }
    }

    /** Posts stopping, logs players out, saves, unloads the levels, posts stopped. */
    public void stopServer() {
        LOGGER.info("Stopping server");
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) playerList.remove(p);
        saveAll();
        for (ServerLevel level : levels.values()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(level));
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setCurrentServer(null);
        LOGGER.info("Server stopped");
    }
}
