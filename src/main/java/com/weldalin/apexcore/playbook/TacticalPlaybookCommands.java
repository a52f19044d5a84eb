/*
 * Registers the /tmplaybook command tree and turns each subcommand into a call on the playbook
 * repository, compiler, materializer, training runtime or dashboard server, reporting the outcome
 * as chat feedback. validate, build and run share a load-then-compile path: validate compiles at a
 * fixed origin, while build and run go through compileAtSource, which anchors the playbook next to
 * the sender. Handlers return 1 on success and 0 on failure, except list, which returns the number
 * of playbooks. The handlers that load or compile catch exceptions and show them as error messages
 * instead of letting them escape.
 */
package com.weldalin.apexcore.playbook;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexDashboardServer;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class TacticalPlaybookCommands {
    private TacticalPlaybookCommands() {
    }

    /**
     * Every subcommand needs permission level 2. Id arguments are greedy strings, so an id may
     * contain spaces and runs to the end of the input.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("tmplaybook")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("studio").executes(context -> studio(context.getSource())))
                .then(Commands.m_82127_("list").executes(context -> list(context.getSource())))
                .then(Commands.m_82127_("validate")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(context -> validate(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(context -> build(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("run")
                        .then(Commands.m_82129_("id", StringArgumentType.greedyString())
                                .executes(context -> run(context.getSource(), StringArgumentType.getString(context, "id")))))
                .then(Commands.m_82127_("stop").executes(context -> stop(context.getSource())))
                .then(Commands.m_82127_("status").executes(context -> status(context.getSource()))));
    }

    private static int studio(CommandSourceStack source) {
        int port = 25688;
        // If reading the configured port throws, the default 25688 is kept.
        try { port = TeamConfig.COMMON.tacticalCortexDashboardPort.get(); } catch (Exception ignored) {}
        // start is always called and success is judged afterwards through isRunning, so any start
        // failure shows up only as the error below.
        CortexDashboardServer.start(port);
        if (!CortexDashboardServer.isRunning()) {
            source.m_81352_(Component.m_237113_("Could not start the Studio server; see log."));
            return 0;
        }
        // The link points at localhost, so the browser opening it must run on the same machine as
        // the server.
        String url = "http://localhost:" + port + "/studio/";
        // Wraps the URL in a styled component whose click opens it and whose hover shows a short
        // description.
        Component link = Component.m_237113_("Open Tactical Playbook Studio: ").m_7220_(Component.m_237113_(url)
                .m_130938_(style -> style.m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.OPEN_URL, url))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_("Open the jar-hosted editor")))));
        // The false flag keeps this feedback from being broadcast to other operators.
        source.m_288197_(() -> link, false);
        return 1;
    }

    private static int list(CommandSourceStack source) {
        try {
            List<TacticalPlaybookRepository.StoredPlaybook> items = TacticalPlaybookRepository.list(source.m_81377_());
            if (items.isEmpty()) source.m_288197_(() -> Component.m_237113_("No uploaded playbooks. Use /tmplaybook studio."), false);
            else items.forEach(item -> source.m_288197_(() -> Component.m_237113_(item.id() + " — " + item.name() + " (" + item.floors() + " floors)"), false));
            // The command result is the playbook count, so it is 0 both when nothing is uploaded
            // and when listing fails.
            return items.size();
        } catch (Exception error) {
            source.m_81352_(Component.m_237113_("Could not list playbooks: " + error.getMessage()));
            return 0;
        }
    }

    private static int validate(CommandSourceStack source, String id) {
        try {
            TacticalPlaybookRepository.LoadedPlaybook loaded = TacticalPlaybookRepository.load(source.m_81377_(), id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown playbook: " + id));
            // Compiles at x 0 and z 0 with a height derived from the level plus 8, so the verdict
            // does not depend on where the sender stands; nothing is built.
            TacticalPlaybookCompiler.CompileResult result = TacticalPlaybookCompiler.compile(loaded.scenario(), 0, source.m_81372_().m_141937_() + 8, 0);
            // Every diagnostic is printed, even when the compile succeeds.
            result.diagnostics().forEach(d -> source.m_288197_(() -> Component.m_237113_(d.severity() + " " + d.code() + ": " + d.message()), false));
            if (!result.success()) { source.m_81352_(Component.m_237113_("Playbook is not executable.")); return 0; }
            source.m_288197_(() -> Component.m_237113_("Valid executable playbook: " + id), false);
            return 1;
        } catch (Exception error) { source.m_81352_(Component.m_237113_("Validation failed: " + error.getMessage())); return 0; }
    }

    private static TacticalPlaybookCompiler.CompiledPlaybook compileAtSource(CommandSourceStack source, String id) throws Exception {
        TacticalPlaybookRepository.LoadedPlaybook loaded = TacticalPlaybookRepository.load(source.m_81377_(), id)
                .orElseThrow(() -> new IllegalArgumentException("Unknown playbook: " + id));
        Vec3 origin = source.m_81371_();
        // Example: a sender at (10.7, 64.2, -3.5) floors to (10, 64, -4), giving a compile origin
        // of (14, 63, 0), which is four blocks along +x and +z and one below the feet.
        TacticalPlaybookCompiler.CompileResult result = TacticalPlaybookCompiler.compile(loaded.scenario(),
                (int) Math.floor(origin.f_82479_) + 4, (int) Math.floor(origin.f_82480_) - 1, (int) Math.floor(origin.f_82481_) + 4);
        // A failed compile becomes an exception whose message is the diagnostics list's text,
        // which build and run print after their "failed" prefix.
        if (!result.success()) throw new IllegalArgumentException(result.diagnostics().toString());
        return result.compiled();
    }

    private static int build(CommandSourceStack source, String id) {
        try {
            TacticalPlaybookCompiler.CompiledPlaybook compiled = compileAtSource(source, id);
            // Uses the UUID of the entity behind the source as the creator, or null when the
            // source has no entity, such as the server console.
            UUID creator = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
            TacticalPlaybookMaterializer.BuildResult result = TacticalPlaybookMaterializer.build(source.m_81372_(), compiled, creator);
            // The true flag broadcasts the built bounds and the queued nav region id to operators
            // as well.
            source.m_288197_(() -> Component.m_237113_("Built " + id + " at " + result.min().m_123344_() + " .. " + result.max().m_123344_() + "; nav region queued: " + result.navRegionId()), true);
            return 1;
        } catch (Exception error) { source.m_81352_(Component.m_237113_("Build failed: " + error.getMessage())); return 0; }
    }

    private static int run(CommandSourceStack source, String id) {
        try {
            ServerLevel level = source.m_81372_();
            UUID creator = source.m_81373_() == null ? null : source.m_81373_().m_20148_();
            // compileAtSource runs inside the try, so an unknown id or a compile failure reaches
            // the catch with the same "Run failed" prefix as a refusal from the runtime.
            TacticalPlaybookTrainingRuntime.StartResult result = TacticalPlaybookTrainingRuntime.start(level, compileAtSource(source, id), creator);
            // The runtime reports a refusal through StartResult rather than by throwing.
            if (!result.success()) { source.m_81352_(Component.m_237113_("Run failed: " + result.message())); return 0; }
            source.m_288197_(() -> Component.m_237113_("Running " + id + " with " + result.actorCount() + " actors. Route corridors are supervised; live combat starts as each route completes."), true);
            return 1;
        } catch (Exception error) { source.m_81352_(Component.m_237113_("Run failed: " + error.getMessage())); return 0; }
    }

    private static int stop(CommandSourceStack source) {
        // Stopping applies to the sender's dimension only; false means nothing was running there.
        boolean stopped = TacticalPlaybookTrainingRuntime.stop(source.m_81372_());
        if (!stopped) { source.m_81352_(Component.m_237113_("No playbook is running in this dimension.")); return 0; }
        source.m_288197_(() -> Component.m_237113_("Playbook run stopped and spawned actors removed."), true);
        return 1;
    }
    private static int status(CommandSourceStack source) {
        // The status text comes from the runtime for the sender's level, and the command always
        // returns 1.
        source.m_288197_(() -> Component.m_237113_(TacticalPlaybookTrainingRuntime.status(source.m_81372_())), false);
        return 1;
    }
}
