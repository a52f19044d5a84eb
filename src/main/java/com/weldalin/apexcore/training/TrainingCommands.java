/*
 * Registers the /tmtrain command tree and routes each subcommand to a handler that either formats
 * training state for the sender or triggers an action on TrainingArenaManager, PlayerArenaManager,
 * TeamConfig, DemoStore or CortexSharedState. Handlers return 0 on failure, after reporting the
 * reason through m_81352_, and return a positive count on success, reported through m_288197_.
 * Start refuses to run until the manager reports at least one built arena, and evaluation
 * reservation and begin are refused while training is running. Config reads for demo status and
 * start go through safe* wrappers, which substitute fixed defaults when the config getter throws
 * IllegalStateException.
 */
package com.weldalin.apexcore.training;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.CortexSharedState;
import com.weldalin.apexcore.cortex.player.DemoStore;
import com.weldalin.apexcore.cortex.player.PlayerSession;
import com.weldalin.apexcore.cortex.terrain.TerrainQTable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class TrainingCommands {
    private TrainingCommands() {
    }

    /**
     * Every literal hangs under the single root, so the requires check with argument 2 gates all
     * subcommands. The bare root and "status" both run showStatus, so /tmtrain with no argument
     * prints the status.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("tmtrain")
                .requires(source -> source.m_6761_(2))
                .executes(TrainingCommands::showStatus)
                .then(Commands.m_82127_("status").executes(TrainingCommands::showStatus))
                .then(Commands.m_82127_("build").executes(TrainingCommands::build))
                .then(Commands.m_82127_("start").executes(TrainingCommands::start))
                .then(Commands.m_82127_("stop").executes(TrainingCommands::stop))
                .then(Commands.m_82127_("reset").executes(TrainingCommands::reset))
                .then(Commands.m_82127_("terrain").executes(TrainingCommands::showTerrainStats))
                .then(Commands.m_82127_("evaluation").executes(TrainingCommands::showEvaluationRoster))
                .then(Commands.m_82127_("evaluation-plan").executes(TrainingCommands::showEvaluationPlan))
                .then(Commands.m_82127_("evaluation-match").executes(TrainingCommands::showEvaluationMatch))
                .then(Commands.m_82127_("evaluation-schedule").executes(TrainingCommands::showEvaluationSchedule))
                .then(Commands.m_82127_("evaluation-assignment").executes(TrainingCommands::showEvaluationAssignment))
                .then(Commands.m_82127_("evaluation-reserve").executes(TrainingCommands::showEvaluationReservation))
                .then(Commands.m_82127_("evaluation-begin").executes(TrainingCommands::showEvaluationBegin))
                .then(Commands.m_82127_("freeze").executes(TrainingCommands::freeze))
                .then(Commands.m_82127_("unfreeze").executes(TrainingCommands::unfreeze))
                .then(Commands.m_82127_("demostatus").executes(TrainingCommands::showDemoStatus))
                .then(Commands.m_82127_("join").executes(TrainingCommands::joinArena))
                .then(Commands.m_82127_("leave").executes(TrainingCommands::leaveArena))
        );
    }

    /**
     * Calls save after set so the changed flag is written back through the config, not only held
     * as the in-memory value; unfreeze below follows the same two steps with false.
     */
    private static int freeze(CommandContext<CommandSourceStack> ctx) {
        TeamConfig.COMMON.trainingFrozen.set(true);
        TeamConfig.COMMON.trainingFrozen.save();
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Training FROZEN: Q-table writes and demo recording disabled. AI still plays using learned policy."),
                true);
        return 1;
    }

    private static int unfreeze(CommandContext<CommandSourceStack> ctx) {
        TeamConfig.COMMON.trainingFrozen.set(false);
        TeamConfig.COMMON.trainingFrozen.save();
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Training UNFROZEN: learning resumed."),
                true);
        return 1;
    }

    /**
     * Pulls sizes from the DemoStore singleton, the session count from PlayerSession.all(), and
     * three config values through the safe wrappers, so the report still prints if a config getter
     * throws. The scale uses %.2f, so a default of 1.0 prints as 1.00.
     */
    private static int showDemoStatus(CommandContext<CommandSourceStack> ctx) {
        DemoStore store = DemoStore.get();
        int scoped = store.scopedSize();
        int global = store.globalSize();
        int scenarios = store.scenarioCount();
        int activeSessions = PlayerSession.all().size();
        boolean frozen = safeTrainingFrozen();
        boolean enabled = safePlayerDemoEnabled();
        double globalScale = safePlayerDemoGlobalScale();

        String msg = String.format(
                "Player Demo Status:\n  enabled=%s frozen=%s globalScale=%.2f\n  scoped states=%d (scenarios=%d)\n  global states=%d\n  active sessions=%d",
                enabled, frozen, globalScale, scoped, scenarios, global, activeSessions);
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Hands the method reference itself to m_288197_ as the supplier, so TrainingArenaManager
     * builds the component.
     */
    private static int showStatus(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(TrainingArenaManager::buildStatusComponent, false);
        return 1;
    }

    private static int showEvaluationRoster(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(TrainingArenaManager::buildEvaluationRosterComponent, false);
        return 1;
    }

    /**
     * Fields are interpolated with %s, so any null field of the plan prints as the text "null"
     * rather than failing.
     */
    private static int showEvaluationPlan(CommandContext<CommandSourceStack> ctx) {
        TrainingArenaManager.EvaluationPlan plan = TrainingArenaManager.getEvaluationPlan();
        String msg = String.format(
                "Training Evaluation Plan:\n  mode=%s\n  challenger=%s\n  champion=%s\n  reason=%s",
                plan.mode(),
                plan.challenger(),
                plan.champion(),
                plan.reason());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    private static int showEvaluationMatch(CommandContext<CommandSourceStack> ctx) {
        TrainingArenaManager.EvaluationMatch match = TrainingArenaManager.getEvaluationMatch();
        String msg = String.format(
                "Training Evaluation Match:\n  mode=%s\n  challenger=%s\n  champion=%s\n  note=%s",
                match.mode(),
                match.challenger(),
                match.champion(),
                match.note());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Only ready and status come from the schedule itself; mode, challenger and champion are read
     * from its nested match.
     */
    private static int showEvaluationSchedule(CommandContext<CommandSourceStack> ctx) {
        TrainingArenaManager.EvaluationSchedule schedule = TrainingArenaManager.getEvaluationSchedule();
        String msg = String.format(
                "Training Evaluation Schedule:\n  ready=%s\n  status=%s\n  mode=%s\n  challenger=%s\n  champion=%s",
                schedule.ready(),
                schedule.status(),
                schedule.match().mode(),
                schedule.match().challenger(),
                schedule.match().champion());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * A null arena id is shown as "none"; the remaining assignment fields go through %s unchanged.
     */
    private static int showEvaluationAssignment(CommandContext<CommandSourceStack> ctx) {
        TrainingArenaManager.EvaluationAssignment assignment = TrainingArenaManager.getEvaluationAssignment();
        String msg = String.format(
                "Training Evaluation Assignment:\n  mode=%s\n  arena=%s\n  scenario=%s\n  state=%s\n  note=%s",
                assignment.match().mode(),
                assignment.arenaId() == null ? "none" : assignment.arenaId().toString(),
                assignment.scenarioId(),
                assignment.arenaState(),
                assignment.note());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Returns 0 without calling reserveEvaluationAssignment while the manager reports training as
     * started. Otherwise it formats the reserved assignment with the same field layout as the
     * plain assignment view.
     */
    private static int showEvaluationReservation(CommandContext<CommandSourceStack> ctx) {
        if (TrainingArenaManager.getStatus().started()) {
            ctx.getSource().m_81352_(Component.m_237113_("Stop training first with /tmtrain stop before reserving evaluation."));
            return 0;
        }
        TrainingArenaManager.EvaluationAssignment assignment = TrainingArenaManager.reserveEvaluationAssignment();
        String msg = String.format(
                "Training Evaluation Reservation:\n  mode=%s\n  arena=%s\n  scenario=%s\n  state=%s\n  note=%s",
                assignment.match().mode(),
                assignment.arenaId() == null ? "none" : assignment.arenaId().toString(),
                assignment.scenarioId(),
                assignment.arenaState(),
                assignment.note());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Same guard as reservation: beginEvaluationCycle is only called when training is not started,
     * and its assignment is printed in the shared layout.
     */
    private static int showEvaluationBegin(CommandContext<CommandSourceStack> ctx) {
        if (TrainingArenaManager.getStatus().started()) {
            ctx.getSource().m_81352_(Component.m_237113_("Stop training first with /tmtrain stop before starting evaluation."));
            return 0;
        }
        TrainingArenaManager.EvaluationAssignment assignment = TrainingArenaManager.beginEvaluationCycle();
        String msg = String.format(
                "Training Evaluation Begin:\n  mode=%s\n  arena=%s\n  scenario=%s\n  state=%s\n  note=%s",
                assignment.match().mode(),
                assignment.arenaId() == null ? "none" : assignment.arenaId().toString(),
                assignment.scenarioId(),
                assignment.arenaState(),
                assignment.note());
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), false);
        return 1;
    }

    /**
     * Checks run in order: a server level, then a non-empty scenario catalog, and only then the
     * build at the sender's position.
     */
    private static int build(CommandContext<CommandSourceStack> ctx) {
        ServerLevel level = getServerLevel(ctx.getSource());
        if (level == null) {
            return 0;
        }
        if (TrainingScenarioCatalog.isEmpty()) {
            ctx.getSource().m_81352_(Component.m_237113_("No training scenarios are registered."));
            return 0;
        }

        BlockPos origin = BlockPos.m_274446_(ctx.getSource().m_81371_());
        int built = TrainingArenaManager.buildArenas(level, origin);
        TrainingArenaManager.TrainingStatus status = TrainingArenaManager.getStatus();
        // Zero or negative means no valid arena. If the manager still counts built arenas, all of
        // them failed validation, and the message gives the invalid count plus the last build
        // error or a hint to check status. Otherwise only the error, or a generic message, is
        // shown.
        if (built <= 0) {
            String buildError = TrainingArenaManager.getLastBuildError();
            if (status.builtArenaCount() > 0) {
                ctx.getSource().m_81352_(Component.m_237113_(
                        "Built 0 valid training arenas, " + status.invalidArenaCount() + " failed. " + (buildError != null ? buildError : "Check /tmtrain status.")));
                return 0;
            }
            ctx.getSource().m_81352_(Component.m_237113_(buildError != null ? buildError : "Failed to build training arenas."));
            return 0;
        }
        // Status is read after buildArenas, so the failed count reflects this build. Example: 3
        // valid and 1 invalid prints "Built 3 valid training arenas, 1 failed." and returns 3 as
        // the command result.
        int builtCount = built;
        int failedCount = status.invalidArenaCount();
        ctx.getSource().m_288197_(
                () -> Component.m_237113_("Built " + builtCount + " valid training arenas, " + failedCount + " failed."),
                true);
        return built;
    }

    /**
     * Gate order is the config switch (treated as enabled if the getter throws), then a server
     * level, then at least one built arena, then the manager's own start.
     */
    private static int start(CommandContext<CommandSourceStack> ctx) {
        if (!safeTrainingRuntimeEnabled()) {
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is disabled in config."));
            return 0;
        }
        ServerLevel level = getServerLevel(ctx.getSource());
        if (level == null) {
            return 0;
        }
        TrainingArenaManager.TrainingStatus status = TrainingArenaManager.getStatus();
        if (status.builtArenaCount() <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_("Build arenas first with /tmtrain build."));
            return 0;
        }
        // When start returns false, the manager's readiness blocker text is preferred. The generic
        // message is used only when no blocker is reported.
        if (!TrainingArenaManager.start(level)) {
            String blocker = TrainingArenaManager.getStartReadinessBlocker();
            if (blocker != null) {
                ctx.getSource().m_81352_(Component.m_237113_(blocker));
                return 0;
            }
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is already started or no arenas are available."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime started."), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> ctx) {
        // The manager's boolean decides the outcome; false is reported as "not running" and
        // returns 0.
        if (!TrainingArenaManager.stop()) {
            ctx.getSource().m_81352_(Component.m_237113_("Training runtime is not running."));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime stopped."), true);
        return 1;
    }

    /**
     * CortexSharedState is cleared only after the manager reset succeeds, so with no built arenas
     * the shared state is left untouched.
     */
    private static int reset(CommandContext<CommandSourceStack> ctx) {
        if (!TrainingArenaManager.reset()) {
            ctx.getSource().m_81352_(Component.m_237113_("No training arenas are built."));
            return 0;
        }
        CortexSharedState.clear();
        ctx.getSource().m_288197_(() -> Component.m_237113_("Training runtime reset."), true);
        return 1;
    }

    private static int showTerrainStats(CommandContext<CommandSourceStack> ctx) {
        String summary = TerrainQTable.getSummaryForDashboard();
        // Each line of the summary is sent as its own message. An empty summary still yields one
        // empty message, because splitting "" gives a one-element array.
        for (String line : summary.split("\n")) {
            ctx.getSource().m_288197_(() -> Component.m_237113_(line.replace('\u00A7', '\u00A7')), false);
        }
        return 1;
    }

    /**
     * Only a ServerPlayer source can join; any other source gets the player-only error.
     * tryJoinArena signals success with null and failure with an error text, which is forwarded
     * as-is.
     */
    private static int joinArena(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            String error = PlayerArenaManager.tryJoinArena(player);
            if (error != null) {
                ctx.getSource().m_81352_(Component.m_237113_(error));
                return 0;
            }
            ctx.getSource().m_288197_(() -> Component.m_237113_("§aJoined training arena! Fight the enemies!"), true);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("This command can only be run by a player."));
        return 0;
    }

    private static int leaveArena(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer player) {
            // leaveTraining returns nothing that is checked, so any player who runs this gets the
            // success message.
            PlayerArenaManager.leaveTraining(player);
            ctx.getSource().m_288197_(() -> Component.m_237113_("§eLeft training system. Returned to original position."), true);
            return 1;
        }
        ctx.getSource().m_81352_(Component.m_237113_("This command can only be run by a player."));
        return 0;
    }

    /**
     * Reports the error itself, so callers only need to return 0 when this yields null.
     */
    private static ServerLevel getServerLevel(CommandSourceStack source) {
        ServerLevel level = source.m_81372_();
        if (level == null) {
            source.m_81352_(Component.m_237113_("Training commands require a server world."));
            return null;
        }
        return level;
    }

    /**
     * Each safe* reader returns the live config value and falls back on IllegalStateException:
     * runtime enabled and demo enabled default to true, frozen defaults to false, and the global
     * scale defaults to 1.0.
     */
    private static boolean safeTrainingRuntimeEnabled() {
        try {
            return TeamConfig.COMMON.trainingRuntimeEnabled.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    private static boolean safeTrainingFrozen() {
        try {
            return TeamConfig.COMMON.trainingFrozen.get();
        } catch (IllegalStateException ignored) {
            return false;
        }
    }

    private static boolean safePlayerDemoEnabled() {
        try {
            return TeamConfig.COMMON.playerDemoEnabled.get();
        } catch (IllegalStateException ignored) {
            return true;
        }
    }

    private static double safePlayerDemoGlobalScale() {
        try {
            return TeamConfig.COMMON.playerDemoGlobalScale.get();
        } catch (IllegalStateException ignored) {
            return 1.0;
        }
    }
}
