/*
 * Serves an operator command tree that saves, restores and compares learned tactical data as NBT
 * files in one shared export folder. Export commands write the live WarRoom state under a base
 * name, and the bundle variant also writes player demos and training-arena results; import
 * commands read those files back into the running systems. Promotion scores a challenger and an
 * optional champion through SnapshotScore and passes them to evaluatePromotionGate. On success it
 * shifts the old champion into a numbered hall-of-fame chain before overwriting it. The remaining
 * commands only report file listings, hall-of-fame picks, epsilon and learning statistics.
 */
package com.weldalin.apexcore.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.weldalin.apexcore.ApexCoreMod;
import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.cortex.TacticalCortex;
import com.weldalin.apexcore.cortex.WarRoom;
import com.weldalin.apexcore.cortex.player.DemoPersistence;
import com.weldalin.apexcore.cortex.strongpoint.StrongpointTacticalRuntime;
import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.training.TrainingArenaManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

/**
 * Holds no mutable fields. All working state lives on disk under EXPORT_DIR or in the static
 * systems it calls, so commands run one after another see each other's files at once.
 */
public class CortexCommands {

    /**
     * A relative path, so Path.of resolves it against the server process's working directory
     * rather than the world folder. Every command builds its file names inside this one directory,
     * so single-file and bundle exports share one namespace.
     */
    private static final String EXPORT_DIR = "config/team_management/brains/";

    /**
     * Builds one literal root with eleven subcommands, and the requires predicate on the root
     * applies to all of them. Arguments use StringArgumentType.string(), so a name containing
     * spaces must be quoted. Each handler returns 1 on success and 0 on a handled failure.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.m_82127_("cortex")
            .requires(source -> source.m_6761_(2))
            .then(Commands.m_82127_("export")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> exportBrain(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.m_82127_("export-all")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> exportAll(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.m_82127_("import")
                .then(Commands.m_82129_("filename", StringArgumentType.string())
                    .executes(ctx -> importBrain(ctx, StringArgumentType.getString(ctx, "filename")))))
            .then(Commands.m_82127_("import-all")
                .then(Commands.m_82129_("filename", StringArgumentType.string())
                    .executes(ctx -> importAll(ctx, StringArgumentType.getString(ctx, "filename")))))
            .then(Commands.m_82127_("list")
                .executes(CortexCommands::listBrains))
            .then(Commands.m_82127_("hof")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> listHallOfFame(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.m_82127_("hof-pick")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> pickHallOfFameOpponent(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.m_82127_("stats")
                .executes(CortexCommands::showStats))
            .then(Commands.m_82127_("epsilon")
                .executes(CortexCommands::showEpsilon))
            .then(Commands.m_82127_("promote")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> promoteChallenger(ctx, StringArgumentType.getString(ctx, "name")))))
            .then(Commands.m_82127_("promote-report")
                .then(Commands.m_82129_("name", StringArgumentType.string())
                    .executes(ctx -> reportPromotionGate(ctx, StringArgumentType.getString(ctx, "name"))))));
    }

    /**
     * Writes the single-file layout. For name "alpha" it produces alpha.dat (challenger) and
     * alpha.champion.dat, and if alpha.dat already existed, alpha.previous.dat holds its prior
     * contents. Names given with or without ".dat" map to the same files.
     */
    private static int exportBrain(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            // createDirectories does nothing when the folder already exists, so repeated exports
            // don't fail here.
            Files.createDirectories(exportDir);

            String filename = name.endsWith(".dat") ? name : name + ".dat";
            Path filePath = exportDir.resolve(filename);
            Path championPath = exportDir.resolve(filename.replace(".dat", ".champion.dat"));
            Path previousPath = exportDir.resolve(filename.replace(".dat", ".previous.dat"));

            // The backup copy must run before the challenger write below; otherwise previous would
            // hold the new data instead of the replaced file.
            if (Files.exists(filePath)) {
                Files.copy(filePath, previousPath, StandardCopyOption.REPLACE_EXISTING);
            }

            // Both labels are saved from the same live WarRoom. The champion file is rewritten on
            // every export, unlike the bundle's arena champion, which is only seeded once.
            CompoundTag championTag = WarRoom.save("champion");
            NbtIo.m_128944_(championTag, championPath.toFile());

            CompoundTag tag = WarRoom.save("challenger");
            NbtIo.m_128944_(tag, filePath.toFile());

            ctx.getSource().m_288197_(() ->
                Component.m_237113_("Exported challenger brain to: " + filename + " (champion snapshot saved separately, previous file kept as .previous backup when present)").m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            // An IOException at any step is reported to the caller and the log. Files written
            // before the failing step stay in place.
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Export failed", e);
            return 0;
        }
    }

    /**
     * Accepts the same name forms as export and reads only the named file; the champion and
     * previous siblings are not consulted. Naming a sibling directly, such as "alpha.champion",
     * resolves to alpha.champion.dat, and that tag is handed to WarRoom.load the same way.
     */
    private static int importBrain(CommandContext<CommandSourceStack> ctx, String filename) {
        try {
            String finalFilename = filename.endsWith(".dat") ? filename : filename + ".dat";
            Path filePath = Path.of(EXPORT_DIR).resolve(finalFilename);

            // A missing file is reported without touching WarRoom, so the live state only changes
            // after a file has actually been read.
            if (!Files.exists(filePath)) {
                ctx.getSource().m_81352_(Component.m_237113_("Brain file not found: " + finalFilename));
                return 0;
            }

            CompoundTag tag = NbtIo.m_128937_(filePath.toFile());
            WarRoom.load(tag);

            ctx.getSource().m_288197_(() ->
                Component.m_237113_("Imported brain from: " + finalFilename).m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Import failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Import failed", e);
            return 0;
        }
    }

    /**
     * Lists every .dat file directly inside the export folder. That includes champion, previous,
     * bundle and hall-of-fame files as well as plain exports, and subfolders are not searched. A
     * missing folder counts as success with an empty result.
     */
    private static int listBrains(CommandContext<CommandSourceStack> ctx) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            if (!Files.exists(exportDir)) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("No exported brains found."), false);
                return 1;
            }

            List<String> brains;
            // try-with-resources closes the directory stream that Files.list keeps open.
            try (Stream<Path> stream = Files.list(exportDir)) {
                brains = stream
                    .filter(p -> p.toString().endsWith(".dat"))
                    .map(p -> p.getFileName().toString())
                    .collect(Collectors.toList());
            }

            // An existing folder with no .dat files gets the same message as a missing folder.
            if (brains.isEmpty()) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("No exported brains found."), false);
            } else {
                // Joining with a newline plus two spaces, and prefixing the first entry the same
                // way, indents every name equally.
                String brainList = String.join("\n  ", brains);
                ctx.getSource().m_288197_(() ->
                    Component.m_237113_("Available brains:\n  " + brainList).m_130940_(ChatFormatting.YELLOW), false);
            }
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to list brains: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("List failed", e);
            return 0;
        }
    }

    /**
     * Derives a rough memory figure at 40 bytes per learned state, using integer division. For
     * example, 1,000 states give 40,000 / 1024 = 39 KB, and the 50000 ceiling shown gives 1,953
     * KB. The ceiling and the exploration line are fixed text here, not read from WarRoom or
     * config.
     */
    private static int showStats(CommandContext<CommandSourceStack> ctx) {
        int stateCount = WarRoom.getStateCount();
        int memoryKB = (stateCount * 40) / 1024;

        ctx.getSource().m_288197_(() ->
            Component.m_237113_("WarRoom Stats:\n")
             .m_130946_("  States learned: " + stateCount + " / 50000\n")
             .m_130946_("  Memory usage: ~" + memoryKB + " KB\n")
             .m_130946_("  Production exploration: disabled (training arenas only)\n")
             .m_130946_("  " + StrongpointTacticalRuntime.diagnostics() + "\n")
             .m_130946_("  " + DownedManager.diagnostics())
             .m_130940_(ChatFormatting.AQUA),
            false);
        return 1;
    }

    /**
     * Bundle export. For base name "run1" it writes run1_warroom.dat with champion and previous
     * siblings, copies the world's demo file byte for byte to run1_demos.dat, and writes
     * run1_arenas.dat with its own champion and previous siblings. Each section has its own catch,
     * so a failure in one is only logged and the others still run. The counter and detail text
     * reflect only the sections that finished.
     */
    private static int exportAll(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            Files.createDirectories(exportDir);

            // Only a trailing ".dat" is removed, so "run1.dat" becomes "run1"; any other suffix
            // stays part of the base name.
            String baseName = name.endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
            int exported = 0;
            StringBuilder details = new StringBuilder();

            // WarRoom
            try {
                Path warroomPath = exportDir.resolve(baseName + "_warroom.dat");
                Path championPath = exportDir.resolve(baseName + "_warroom.champion.dat");
                Path previousPath = exportDir.resolve(baseName + "_warroom.previous.dat");

                if (Files.exists(warroomPath)) {
                    Files.copy(warroomPath, previousPath, StandardCopyOption.REPLACE_EXISTING);
                }

                CompoundTag championTag = WarRoom.save("champion");
                NbtIo.m_128944_(championTag, championPath.toFile());

                CompoundTag warroomTag = WarRoom.save("challenger");
                NbtIo.m_128944_(warroomTag, warroomPath.toFile());
                exported++;
                details.append("\n  WarRoom: ").append(baseName).append("_warroom.dat");
            } catch (Exception e) {
                ApexCoreMod.LOGGER.warn("Failed to export WarRoom", e);
            }

            // Demos
            try {
                Path demosPath = exportDir.resolve(baseName + "_demos.dat");
                CompoundTag demosTag = new CompoundTag();
                
                // Get world data directory
                ServerLevel level = ctx.getSource().m_81372_();
                // Without a level there is no world folder to read, so the demos section is
                // skipped and not counted.
                if (level != null) {
                    // Reads data/team_management/tm_player_demos.dat below the world path the
                    // server resolves, which is the same file importAll writes back to.
                    Path worldDataDir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/team_management");
                    Path sourceFile = worldDataDir.resolve("tm_player_demos.dat");
                    
                    // A world with no demo file yet is not an error; the section simply
                    // contributes nothing.
                    if (Files.exists(sourceFile)) {
                        Files.copy(sourceFile, demosPath, StandardCopyOption.REPLACE_EXISTING);
                        exported++;
                        details.append("\n  Demos: ").append(baseName).append("_demos.dat");
                    }
                }
            } catch (Exception e) {
                ApexCoreMod.LOGGER.warn("Failed to export demos", e);
            }

            // Arenas
            try {
                Path arenasPath = exportDir.resolve(baseName + "_arenas.dat");
                Path arenasChampionPath = exportDir.resolve(baseName + "_arenas.champion.dat");
                Path arenasPreviousPath = exportDir.resolve(baseName + "_arenas.previous.dat");

                if (Files.exists(arenasPath)) {
                    Files.copy(arenasPath, arenasPreviousPath, StandardCopyOption.REPLACE_EXISTING);
                }

                // The snapshot is taken once and used for both writes, so on a first export the
                // seeded champion and the challenger file hold identical data.
                CompoundTag arenasTag = TrainingArenaManager.snapshotToTag();
                if (!Files.exists(arenasChampionPath)) {
                    NbtIo.m_128944_(arenasTag, arenasChampionPath.toFile());
                }
                // The arena snapshot seeds the champion file only when none exists yet, so a
                // champion copied in by promote is kept.
                NbtIo.m_128944_(arenasTag, arenasPath.toFile());
                exported++;
                details.append("\n  Arenas: ").append(baseName).append("_arenas.dat");
            } catch (Exception e) {
                ApexCoreMod.LOGGER.warn("Failed to export arenas", e);
            }

            // Copied into final locals because the message lambda cannot capture the mutated
            // counter or builder.
            final int finalExported = exported;
            final String finalDetails = details.toString();
            // The outer catch is reached only when the folder cannot be created. Otherwise the
            // result is 1 whatever the count.
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("Exported " + finalExported + " files to " + baseName + ":" + finalDetails).m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Export failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Export-all failed", e);
            return 0;
        }
    }

    /**
     * Reverses exportAll for the same base name: it loads the WarRoom tag, copies the demo file
     * back into the world and reloads it, and restores arena state. Each dataset is optional. A
     * missing file adds a "file not found" line, and a failing one is logged and noted without
     * stopping the rest. Returns 1 only when at least one dataset loaded; for example, with only
     * run1_arenas.dat present the count is 1 and the result is 1.
     */
    private static int importAll(CommandContext<CommandSourceStack> ctx, String filename) {
        try {
            // Same base-name rule as exportAll, so "run1" and "run1.dat" import the same bundle.
            String baseName = filename.endsWith(".dat") ? filename.substring(0, filename.length() - 4) : filename;
            Path exportDir = Path.of(EXPORT_DIR);
            int imported = 0;
            StringBuilder details = new StringBuilder();

            // WarRoom
            Path warroomPath = exportDir.resolve(baseName + "_warroom.dat");
            if (Files.exists(warroomPath)) {
                try {
                    CompoundTag tag = NbtIo.m_128937_(warroomPath.toFile());
                    WarRoom.load(tag);
                    imported++;
                    details.append("\n  WarRoom: loaded");
                } catch (Exception e) {
                    ApexCoreMod.LOGGER.warn("Failed to import WarRoom", e);
                    details.append("\n  WarRoom: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  WarRoom: file not found");
            }

            // Demos
            Path demosPath = exportDir.resolve(baseName + "_demos.dat");
            if (Files.exists(demosPath)) {
                try {
                    ServerLevel level = ctx.getSource().m_81372_();
                    // With no level the demos section adds no detail line at all and is not
                    // counted.
                    if (level != null) {
                        Path worldDataDir = level.m_7654_().m_129843_(LevelResource.f_78182_).resolve("data/team_management");
                        // The target folder may not exist in a fresh world, so it is created
                        // before the copy.
                        Files.createDirectories(worldDataDir);
                        
                        Path targetFile = worldDataDir.resolve("tm_player_demos.dat");
                        // Overwrites the world's demo file in place; its previous contents are not
                        // backed up.
                        Files.copy(demosPath, targetFile, StandardCopyOption.REPLACE_EXISTING);
                        
                        // Trigger reload of demos
                        DemoPersistence.load(worldDataDir);
                        
                        imported++;
                        details.append("\n  Demos: loaded");
                    }
                } catch (Exception e) {
                    ApexCoreMod.LOGGER.warn("Failed to import demos", e);
                    details.append("\n  Demos: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  Demos: file not found");
            }

            // Arenas
            Path arenasPath = exportDir.resolve(baseName + "_arenas.dat");
            if (Files.exists(arenasPath)) {
                try {
                    CompoundTag tag = NbtIo.m_128937_(arenasPath.toFile());
                    TrainingArenaManager.restoreFromTag(tag);
                    imported++;
                    // The arena count is read after restoreFromTag, so it reports what the manager
                    // holds now.
                    details.append("\n  Arenas: loaded (").append(TrainingArenaManager.getBuiltArenas().size()).append(" arenas)");
                } catch (Exception e) {
                    ApexCoreMod.LOGGER.warn("Failed to import arenas", e);
                    details.append("\n  Arenas: FAILED - ").append(e.getMessage());
                }
            } else {
                details.append("\n  Arenas: file not found");
            }

            final int finalImported = imported;
            final String finalDetails = details.toString();
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("Imported " + finalImported + " datasets from " + baseName + ":" + finalDetails).m_130940_(ChatFormatting.GREEN), true);
            return imported > 0 ? 1 : 0;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Import failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Import-all failed", e);
            return 0;
        }
    }

    /**
     * Reads the live epsilon and three config values, then adds a coloured hint. At 0.99 or above
     * it warns of random actions; at or below the configured minimum plus 0.05 it reports learned
     * behaviour. With a minimum of 0.05, an epsilon of 0.08 gets the green line and 0.30 gets
     * neither extra line.
     */
    private static int showEpsilon(CommandContext<CommandSourceStack> ctx) {
        double eps = TacticalCortex.getCurrentEpsilonLive();
        double minE = TeamConfig.COMMON.tacticalCortexMinEpsilon.get();
        double decay = TeamConfig.COMMON.tacticalCortexEpsilonDecay.get();
        int interval = TeamConfig.COMMON.tacticalCortexTickInterval.get();

        ctx.getSource().m_288197_(() ->
            Component.m_237113_("Tactical Cortex Epsilon: " + String.format("%.4f", eps))
                .m_130940_(ChatFormatting.AQUA), false);
        ctx.getSource().m_288197_(() ->
            Component.m_237113_("  Min: " + String.format("%.2f", minE) +
                ", Decay: " + String.format("%.4f", decay) + ", Tick Interval: " + interval)
                .m_130940_(ChatFormatting.GRAY), false);

        // The maximum check runs first, so an epsilon of 0.99 with a minimum also near 1 shows
        // only the warning.
        if (eps >= 0.99) {
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("WARNING: Epsilon at max - mobs taking 100% random actions!")
                    .m_130940_(ChatFormatting.RED), false);
        } else if (eps <= minE + 0.05) {
            ctx.getSource().m_288197_(() ->
                Component.m_237113_("Epsilon at minimum - mobs taking mostly learned actions.")
                    .m_130940_(ChatFormatting.GREEN), false);
        }
        return 1;
    }

    /**
     * Promotes a challenger snapshot to champion only when both the challenger brain and its arena
     * results exist and evaluatePromotionGate agrees. On success the current champion pair is
     * first pushed into hall-of-fame slot 1, with older slots shifting down and capped at five.
     * The old champion brain is then kept as previous, and both challenger files are copied over
     * the champion files. A refused gate leaves every file untouched.
     */
    private static int promoteChallenger(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            Files.createDirectories(exportDir);
            // Name resolution chooses between the bundle layout and the single-file layout.
            PromotionSnapshotPaths paths = resolvePromotionSnapshotPaths(exportDir, name);

            if (!Files.exists(paths.challengerPath())) {
                ctx.getSource().m_81352_(Component.m_237113_("Challenger file not found: " + paths.challengerPath().getFileName()));
                return 0;
            }
            if (!Files.exists(paths.challengerArenasPath())) {
                ctx.getSource().m_81352_(Component.m_237113_("Arena results file not found for challenger: " + paths.challengerArenasPath().getFileName()));
                return 0;
            }

            // The challenger is scored from two files: its WarRoom tag supplies Q value and
            // coverage, and its arena tag supplies outcome rates.
            SnapshotScore challengerScore = SnapshotScore.fromWarRoom(NbtIo.m_128937_(paths.challengerPath().toFile()));
            SnapshotScore challengerArenaScore = SnapshotScore.fromArena(NbtIo.m_128937_(paths.challengerArenasPath().toFile()));

            // A missing champion file becomes null, which the gate treats as having no champion
            // yet and promotes unconditionally.
            SnapshotScore championScore = Files.exists(paths.championPath())
                ? SnapshotScore.fromWarRoom(NbtIo.m_128937_(paths.championPath().toFile()))
                : null;
            SnapshotScore championArenaScore = Files.exists(paths.championArenasPath())
                ? SnapshotScore.fromArena(NbtIo.m_128937_(paths.championArenasPath().toFile()))
                : null;

            PromotionGateResult gate = evaluatePromotionGate(challengerScore, challengerArenaScore, championScore, championArenaScore);
            // On refusal the gate's message explains why, and nothing has been rotated or copied
            // yet.
            if (!gate.promote()) {
                ctx.getSource().m_81352_(Component.m_237113_(gate.message()));
                return 0;
            }

            // Checked before any copy, so the previous backup is written only when a full champion
            // pair existed beforehand.
            boolean hadChampion = Files.exists(paths.championPath()) && Files.exists(paths.championArenasPath());
            // Rotation must happen before the champion files are overwritten, because it copies
            // the current champion into slot 1.
            rotateHallOfFame(exportDir, paths.baseName(), paths.championPath(), paths.championArenasPath(), 5);

            if (hadChampion) {
                Files.copy(paths.championPath(), paths.previousPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            // Copies rather than moves, so the challenger files stay in place for a later export
            // to overwrite.
            Files.copy(paths.challengerPath(), paths.championPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(paths.challengerArenasPath(), paths.championArenasPath(), StandardCopyOption.REPLACE_EXISTING);

            ctx.getSource().m_288197_(() ->
                Component.m_237113_(gate.promoteMessage()).m_130940_(ChatFormatting.GREEN), true);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Promotion failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Promotion failed", e);
            return 0;
        }
    }

    /**
     * Lists both hall-of-fame families for a base name, brain files "alpha.hof.N.dat" and arena
     * files "alpha_arenas.hof.N.dat", sorted by file name. String sorting orders single-digit
     * ranks correctly for the five slots that promotion keeps.
     */
    private static int listHallOfFame(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            if (!Files.exists(exportDir)) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("No hall of fame snapshots found."), false);
                return 1;
            }

            String baseName = name.endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
            List<String> entries;
            try (Stream<Path> stream = Files.list(exportDir)) {
                entries = stream
                    .filter(p -> {
                        String file = p.getFileName().toString();
                        return file.startsWith(baseName + ".hof.")
                            || file.startsWith(baseName + "_arenas.hof.");
                    })
                    .map(p -> p.getFileName().toString())
                    .sorted()
                    .collect(Collectors.toList());
            }

            if (entries.isEmpty()) {
                ctx.getSource().m_288197_(() -> Component.m_237113_("No hall of fame snapshots found for " + baseName + "."), false);
            } else {
                String list = String.join("\n  ", entries);
                ctx.getSource().m_288197_(() ->
                    Component.m_237113_("Hall of fame snapshots for " + baseName + ":\n  " + list).m_130940_(ChatFormatting.GOLD), false);
            }
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Failed to list hall of fame snapshots: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Hall of fame list failed", e);
            return 0;
        }
    }

    /**
     * Reports the lowest-ranked hall-of-fame entry that has both its brain and arena files, using
     * the same five-slot limit as rotation. It only names the file and does not load it.
     */
    private static int pickHallOfFameOpponent(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            String baseName = name.endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
            HallOfFamePick pick = chooseHallOfFameOpponent(exportDir, baseName, 5);
            if (pick == null) {
                ctx.getSource().m_81352_(Component.m_237113_("No hall of fame opponent available for " + baseName + "."));
                return 0;
            }

            ctx.getSource().m_288197_(() ->
                Component.m_237113_(String.format(Locale.ROOT, "Hall of fame pick for %s: %s (rank %d)", baseName, pick.filename(), pick.rank()))
                    .m_130940_(ChatFormatting.GOLD), false);
            return 1;
        } catch (Exception e) {
            ctx.getSource().m_81352_(Component.m_237113_("Hall of fame pick failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Hall of fame pick failed", e);
            return 0;
        }
    }

    /**
     * Read-only counterpart of promote. It resolves the same paths and loads the same four scores,
     * but only prints the comparison and the gate verdict, copying nothing.
     */
    private static int reportPromotionGate(CommandContext<CommandSourceStack> ctx, String name) {
        try {
            Path exportDir = Path.of(EXPORT_DIR);
            PromotionSnapshotPaths paths = resolvePromotionSnapshotPaths(exportDir, name);
            // Challenger files are checked up front so the reads below never open a missing
            // challenger file; champion files are read only if present.
            if (!Files.exists(paths.challengerPath()) || !Files.exists(paths.challengerArenasPath())) {
                ctx.getSource().m_81352_(Component.m_237113_("Challenger files are missing for: " + paths.displayName()));
                return 0;
            }

            SnapshotScore challengerScore = SnapshotScore.fromWarRoom(NbtIo.m_128937_(paths.challengerPath().toFile()));
            SnapshotScore challengerArenaScore = SnapshotScore.fromArena(NbtIo.m_128937_(paths.challengerArenasPath().toFile()));
            SnapshotScore championScore = Files.exists(paths.championPath())
                ? SnapshotScore.fromWarRoom(NbtIo.m_128937_(paths.championPath().toFile()))
                : null;
            SnapshotScore championArenaScore = Files.exists(paths.championArenasPath())
                ? SnapshotScore.fromArena(NbtIo.m_128937_(paths.championArenasPath().toFile()))
                : null;

            String message = buildPromotionReport(paths.displayName(), challengerScore, challengerArenaScore, championScore, championArenaScore);
            ctx.getSource().m_288197_(() ->
                Component.m_237113_(message).m_130940_(ChatFormatting.AQUA), false);
            return 1;
        } catch (IOException e) {
            ctx.getSource().m_81352_(Component.m_237113_("Promotion report failed: " + e.getMessage()));
            ApexCoreMod.LOGGER.error("Promotion report failed", e);
            return 0;
        }
    }

    /**
     * Maps a user-supplied name to the seven paths promotion needs. "alpha", "alpha.dat",
     * "alpha_warroom" and "alpha_warroom.dat" all reduce to base "alpha", and if alpha_warroom.dat
     * or alpha_arenas.dat exists, the bundle layout is used. Otherwise single-file names are built
     * from the requested name before the _warroom strip: "alpha" gives alpha.dat,
     * alpha.champion.dat, alpha.previous.dat, alpha_arenas.dat and alpha_arenas.champion.dat.
     */
    private static PromotionSnapshotPaths resolvePromotionSnapshotPaths(Path exportDir, String name) {
        String requested = name.endsWith(".dat") ? name.substring(0, name.length() - 4) : name;
        String baseName = requested.endsWith("_warroom") ? requested.substring(0, requested.length() - "_warroom".length()) : requested;

        Path exportAllBrain = exportDir.resolve(baseName + "_warroom.dat");
        Path exportAllArena = exportDir.resolve(baseName + "_arenas.dat");
        // Either bundle file existing is enough to choose the bundle layout. A folder holding both
        // layouts for one name therefore resolves to the bundle files.
        if (Files.exists(exportAllBrain) || Files.exists(exportAllArena)) {
            return new PromotionSnapshotPaths(
                baseName,
                baseName,
                exportAllBrain,
                exportDir.resolve(baseName + "_warroom.champion.dat"),
                exportDir.resolve(baseName + "_warroom.previous.dat"),
                exportAllArena,
                exportDir.resolve(baseName + "_arenas.champion.dat")
            );
        }

        Path legacyBrain = exportDir.resolve(requested + ".dat");
        return new PromotionSnapshotPaths(
            requested,
            requested + ".dat",
            legacyBrain,
            exportDir.resolve(requested + ".champion.dat"),
            exportDir.resolve(requested + ".previous.dat"),
            exportDir.resolve(requested + "_arenas.dat"),
            exportDir.resolve(requested + "_arenas.champion.dat")
        );
    }

    /**
     * Formats the text for promote-report. Without a complete champion pair it prints only the
     * challenger's arena rates. Otherwise it prints both sides' arena rates, entry counts and
     * average Q, plus the gate's message. Challenger scores are dereferenced unconditionally, so
     * callers must pass them non-null.
     */
    static String buildPromotionReport(
        String name,
        SnapshotScore challengerScore,
        SnapshotScore challengerArenaScore,
        SnapshotScore championScore,
        SnapshotScore championArenaScore
    ) {
        PromotionGateResult gate = evaluatePromotionGate(challengerScore, challengerArenaScore, championScore, championArenaScore);
        if (championScore == null || championArenaScore == null) {
            return String.format(Locale.ROOT,
                "Promotion report for %s:\n" +
                "  Challenger arena win %.3f success %.3f\n" +
                "  No champion snapshot exists yet.",
                name,
                challengerArenaScore.winRate(), challengerArenaScore.successRate()
            );
        }

        return String.format(Locale.ROOT,
            "Promotion report for %s:\n" +
            "  Challenger arena win %.3f success %.3f entry %d avgQ %.4f\n" +
            "  Champion arena win %.3f success %.3f entry %d avgQ %.4f\n" +
            "  Gate: %s",
            name,
            challengerArenaScore.winRate(), challengerArenaScore.successRate(), challengerScore.entryCount, challengerScore.avgQValue,
            championArenaScore.winRate(), championArenaScore.successRate(), championScore.entryCount, championScore.avgQValue,
            gate.promote() ? gate.promoteMessage() : gate.message()
        );
    }

    /**
     * Decides promotion in three steps. A missing champion brain or arena score promotes outright,
     * and a version mismatch on either pair refuses. Otherwise each of four measures must be at
     * least the champion's, so ties pass. For example, challenger arena win 0.60, success 0.80,
     * avgQ 1.2 and 900 entries against champion 0.60, 0.75, 1.1 and 900 promotes; dropping the
     * challenger to 899 entries refuses.
     */
    static PromotionGateResult evaluatePromotionGate(
        SnapshotScore challengerScore,
        SnapshotScore challengerArenaScore,
        SnapshotScore championScore,
        SnapshotScore championArenaScore
    ) {
        if (championScore == null || championArenaScore == null) {
            return new PromotionGateResult(true, "Promoted challenger to champion (no prior champion existed).");
        }

        // Versions are compared separately for the brain pair and the arena pair. A tag without a
        // version key reads as 0, so two unversioned snapshots count as comparable.
        if (!challengerScore.isComparableTo(championScore) || !challengerArenaScore.isComparableTo(championArenaScore)) {
            return new PromotionGateResult(false, "Snapshot versions are not comparable. Champion was not replaced.");
        }

        // The challenger must match or beat the champion on arena win rate, success rate,
        // average Q value and state coverage.
        boolean winsByArena = challengerArenaScore.winRate() >= championArenaScore.winRate();
        boolean winsBySuccess = challengerArenaScore.successRate() >= championArenaScore.successRate();
        boolean winsByValue = challengerScore.avgQValue >= championScore.avgQValue;
        boolean winsByCoverage = challengerScore.entryCount >= championScore.entryCount;

        if (winsByArena && winsBySuccess && winsByValue && winsByCoverage) {
            return new PromotionGateResult(true, String.format(Locale.ROOT,
                "Promoted challenger to champion: arenaWin %.3f >= %.3f, success %.3f >= %.3f",
                challengerArenaScore.winRate(), championArenaScore.winRate(),
                challengerArenaScore.successRate(), championArenaScore.successRate())
            );
        }

        return new PromotionGateResult(false, String.format(Locale.ROOT,
            "Challenger did not pass promotion gate. " +
            "challenger(arenaWin=%.3f success=%.3f entry=%d avgQ=%.4f) " +
            "champion(arenaWin=%.3f success=%.3f entry=%d avgQ=%.4f)",
            challengerArenaScore.winRate(), challengerArenaScore.successRate(), challengerScore.entryCount, challengerScore.avgQValue,
            championArenaScore.winRate(), championArenaScore.successRate(), championScore.entryCount, championScore.avgQValue)
        );
    }

    /**
     * Shifts hall-of-fame slots down by one, then copies the current champion brain and arena into
     * slot 1. With limit 5 the loop moves 4 to 5, 3 to 4, 2 to 3 and 1 to 2 in that order. Going
     * from the highest slot downward frees each destination before anything moves into it, and the
     * old slot 5 is overwritten. Brain and arena files move independently, so a gap in one family
     * stays a gap.
     */
    private static void rotateHallOfFame(Path exportDir, String baseName, Path championPath, Path championArenasPath, int limit) throws IOException {
        if (limit <= 0) return;

        for (int i = limit - 1; i >= 1; i--) {
            Path srcBrain = exportDir.resolve(baseName + ".hof." + i + ".dat");
            Path dstBrain = exportDir.resolve(baseName + ".hof." + (i + 1) + ".dat");
            Path srcArena = exportDir.resolve(baseName + "_arenas.hof." + i + ".dat");
            Path dstArena = exportDir.resolve(baseName + "_arenas.hof." + (i + 1) + ".dat");

            if (Files.exists(srcBrain)) {
                Files.move(srcBrain, dstBrain, StandardCopyOption.REPLACE_EXISTING);
            }
            if (Files.exists(srcArena)) {
                Files.move(srcArena, dstArena, StandardCopyOption.REPLACE_EXISTING);
            }
        }

        // Copies rather than moves, so the champion files remain for promoteChallenger to back up
        // and overwrite.
        if (Files.exists(championPath)) {
            Files.copy(championPath, exportDir.resolve(baseName + ".hof.1.dat"), StandardCopyOption.REPLACE_EXISTING);
        }
        if (Files.exists(championArenasPath)) {
            Files.copy(championArenasPath, exportDir.resolve(baseName + "_arenas.hof.1.dat"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Scans ranks from 1 upward and returns the first rank whose brain and arena hall-of-fame
     * files both exist, preferring the most recently displaced champion. Returns null for null or
     * blank input, a non-positive limit, or when no complete pair is found.
     */
    static HallOfFamePick chooseHallOfFameOpponent(Path exportDir, String baseName, int limit) throws IOException {
        if (exportDir == null || baseName == null || baseName.isBlank() || limit <= 0) {
            return null;
        }

        for (int rank = 1; rank <= limit; rank++) {
            Path brain = exportDir.resolve(baseName + ".hof." + rank + ".dat");
            Path arena = exportDir.resolve(baseName + "_arenas.hof." + rank + ".dat");
            if (Files.exists(brain) && Files.exists(arena)) {
                return new HallOfFamePick(rank, brain.getFileName().toString());
            }
        }
        return null;
    }

    /**
     * Paths for one promotion target. baseName prefixes the hall-of-fame files and displayName
     * appears in messages; in the single-file layout displayName carries the ".dat" suffix while
     * baseName does not.
     */
    record PromotionSnapshotPaths(
        String baseName,
        String displayName,
        Path challengerPath,
        Path championPath,
        Path previousPath,
        Path challengerArenasPath,
        Path championArenasPath
    ) {}

    /**
     * promoteMessage returns the same text as message; the second name only marks the outcome the
     * caller expects.
     */
    record PromotionGateResult(boolean promote, String message) {
        String promoteMessage() { return message; }
    }

    /**
     * rank is the 1-based hall-of-fame slot, and filename is the brain file's bare name, not a
     * full path.
     */
    record HallOfFamePick(int rank, String filename) {}

    /**
     * A score summary read from a saved tag. WarRoom tags fill version, entryCount, avgQValue and
     * epsilon and leave the outcomes at zero. Arena tags fill version, episode count, epsilon and
     * outcome counts and leave avgQValue at zero. That is why the gate takes rates from the arena
     * score and Q and coverage from the WarRoom score.
     */
    private record SnapshotScore(int version, int entryCount, double avgQValue, double epsilon, int wins, int losses, int timeouts) {
        static SnapshotScore fromWarRoom(CompoundTag tag) {
            // Every missing key falls back to zero, so an empty tag scores as version 0 with no
            // entries and avgQ 0.0.
            int version = tag.m_128441_("version") ? tag.m_128451_("version") : 0;
            int entryCount = tag.m_128441_("entryCount") ? tag.m_128451_("entryCount") : 0;
            double avgQValue = 0.0D;
            double epsilon = tag.m_128441_("epsilon") ? tag.m_128459_("epsilon") : 0.0D;
            // avgQValue sits in a nested dashboardStats compound; without that compound the score
            // keeps 0.0.
            if (tag.m_128441_("dashboardStats")) {
                CompoundTag stats = tag.m_128469_("dashboardStats");
                if (stats.m_128441_("avgQValue")) {
                    avgQValue = stats.m_128459_("avgQValue");
                }
            }
            return new SnapshotScore(version, entryCount, avgQValue, epsilon, 0, 0, 0);
        }

        static SnapshotScore fromArena(CompoundTag tag) {
            int version = tag.m_128441_("version") ? tag.m_128451_("version") : 0;
            // entryCount counts every listed episode, including those whose result matches no
            // outcome category below.
            int entryCount = tag.m_128441_("completedEpisodes") ? tag.m_128437_("completedEpisodes", 10).size() : 0;
            int wins = 0;
            int losses = 0;
            int timeouts = 0;
            double epsilon = tag.m_128441_("trainingEpsilon") ? tag.m_128459_("trainingEpsilon") : 0.0D;
            if (tag.m_128425_("completedEpisodes", 9)) {
                ListTag episodes = tag.m_128437_("completedEpisodes", 10);
                for (int i = 0; i < episodes.size(); i++) {
                    CompoundTag episode = episodes.m_128728_(i);
                    // Checks run in order: exact "timeout" and "all_dead" (case-insensitive)
                    // first, then any result containing "win" or "kill" counts as a win. A missing
                    // result becomes "unknown". Like any other unmatched string, it lands in no
                    // category and drops out of the rate totals.
                    String result = episode.m_128441_("result") ? episode.m_128461_("result") : "unknown";
                    if ("timeout".equalsIgnoreCase(result)) {
                        timeouts++;
                    } else if ("all_dead".equalsIgnoreCase(result)) {
                        losses++;
                    } else if (result.toLowerCase(Locale.ROOT).contains("win") || result.toLowerCase(Locale.ROOT).contains("kill")) {
                        wins++;
                    }
                }
            }
            return new SnapshotScore(version, entryCount, 0.0D, epsilon, wins, losses, timeouts);
        }

        /**
         * Only versions are compared, and a null other is never comparable.
         */
        boolean isComparableTo(SnapshotScore other) {
            if (other == null) return false;
            return this.version == other.version;
        }

        /**
         * For example, avgQ 1.0, 10,000 entries, epsilon 0.5, 2 wins, 1 loss and 0 timeouts give
         * 1.0 + 1.0 + 0.005 + 1.0 − 0.35 = 2.655.
         */
        double qualityScore() {
            // Weighted blend of Q value, coverage, epsilon and episode outcomes.
            return (avgQValue) + (entryCount * 0.0001D) + (epsilon * 0.01D) + (wins * 0.5D) - (losses * 0.35D) - (timeouts * 0.1D);
        }

        /**
         * The share of classified episodes that were wins: 3 wins, 1 loss and 1 timeout give 3/5 =
         * 0.6. With no classified episodes it returns 0.0 instead of dividing by zero.
         */
        double winRate() {
            int total = wins + losses + timeouts;
            return total > 0 ? (double) wins / (double) total : 0.0D;
        }

        /**
         * Counts timeouts as successes alongside wins, so the same 3/1/1 example gives 4/5 = 0.8;
         * only all_dead losses lower it.
         */
        double successRate() {
            int total = wins + losses + timeouts;
            return total > 0 ? (double) (wins + timeouts) / (double) total : 0.0D;
        }
    }
}
