// Stand-in for net.minecraft.gametest.framework.TestCommand (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/** /test runall and /test run <name>: runs registered tests one after another in the level, reporting to the caller. */
public class TestCommand {
    private static final Deque<TestFunction> QUEUE = new ArrayDeque<>();
    private static GameTestInfo running;
    private static CommandSourceStack reportTo;
    private static int passed, failedRequired, failedOptional, area;

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("test")
            .requires(s -> s.m_6761_(2))
            .then(Commands.m_82127_("runall").executes(ctx -> start(ctx.getSource(), GameTestRegistry.getAllTestFunctions())))
            .then(Commands.m_82127_("run").then(Commands.m_82129_("testName", StringArgumentType.greedyString())
                .executes(ctx -> {
                    String name = StringArgumentType.getString(ctx, "testName");
                    // An unknown name gets an error message and the result 0 here, whereas vanilla
                    // parses the name with its own test-function argument type, which rejects an
                    // unknown test as a command syntax error.
                    TestFunction f = GameTestRegistry.findTestFunction(name);
                    if (f == null) {
                        ctx.getSource().m_81352_(Component.m_237113_("No test named " + name));
                        return 0;
                    }
                    return start(ctx.getSource(), List.of(f));
                }))));
    }

    private static synchronized int start(CommandSourceStack source, List<TestFunction> tests) {
        if (running != null || !QUEUE.isEmpty()) {
            source.m_81352_(Component.m_237113_("Tests are already running"));
            return 0;
        }
        if (tests.isEmpty()) {
            source.m_81352_(Component.m_237113_("No tests are registered"));
            return 0;
        }
        QUEUE.addAll(tests);
        reportTo = source;
        passed = failedRequired = failedOptional = 0;
        say("Running " + tests.size() + " test(s)...");
        return tests.size();
    }

    /** Called once per server tick. */
    public static synchronized void tickRunning() {
        if (running == null) {
            // Tests are placed at fixed coordinates here, whereas vanilla's runall lays them out
            // beside the position the command was run from.
            TestFunction next = QUEUE.poll();
            if (next == null) return;
            // Each test gets a fresh patch of ground, 48 blocks apart, away from spawn.
            running = new GameTestInfo(next, reportTo.m_81372_(), 1000 + 48 * (area++ % 64), 1000);
        }
        running.tickTest();
        if (!running.isDone()) return;
        TestFunction f = running.function();
        if (running.error() == null) {
            passed++;
            say(f.getTestName() + " passed (" + running.tick() + " ticks)");
        } else {
            if (f.isRequired()) failedRequired++;
            else failedOptional++;
            fail(f.getTestName() + " failed" + (f.isRequired() ? "" : " (optional)") + ": " + running.error() + running.note());
        }
        running = null;
        if (QUEUE.isEmpty()) {
            if (failedRequired == 0) say("All " + passed + " required tests passed :)");
            else fail(failedRequired + " required test(s) failed :( (" + passed + " passed)");
            if (failedOptional > 0) say(failedOptional + " optional test(s) failed");
        }
    }

    /** Drops queued and running tests (server stop). */
    public static synchronized void reset() {
        QUEUE.clear();
        running = null;
        reportTo = null;
    }

    private static void say(String text) { reportTo.m_288197_(() -> Component.m_237113_(text), false); }
    private static void fail(String text) { reportTo.m_81352_(Component.m_237113_(text)); }
}
