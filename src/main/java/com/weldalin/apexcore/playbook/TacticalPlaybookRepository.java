/*
 * Saves, loads and lists tactical playbook JSON under the current world's data folder. save writes
 * only text that parses, compiles and passes palette validation, writing a temporary file first
 * and then moving it over the target. load and list read files back through the importer; list
 * skips files that fail to parse and reads at most 256 of them.
 */
package com.weldalin.apexcore.playbook;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/** Stores playbooks as JSON files in the world save, named by the Base64-encoded playbook id. */
public final class TacticalPlaybookRepository {
	private TacticalPlaybookRepository() {}

	public record StoredPlaybook(String id, String name, int floors, Path path) {}
	public record LoadedPlaybook(String json, TacticalPlaybookScenario scenario, Path path) {}

	/**
	 * Compiling at the origin only checks that the playbook is valid; the compiled result is
	 * discarded. Diagnostics are joined as "code: message; code: message".
	 */
	public static StoredPlaybook save(MinecraftServer server, String json) throws IOException {
		var scenario = TacticalPlaybookImporter.parse(json);
		var compiled = TacticalPlaybookCompiler.compile(scenario, 0, 0, 0);
		if (!compiled.success()) {
			String message = compiled.diagnostics().stream()
					.map(d -> d.code() + ": " + d.message())
					.reduce((a, b) -> a + "; " + b)
					.orElse("compile failed");
			throw new IllegalArgumentException(message);
		}
		TacticalPlaybookMaterializer.validatePalette(scenario);
		Path directory = directory(server);
		Files.createDirectories(directory);
		String id = safeId(scenario.metadata().id());
		Path target = directory.resolve(id + ".playbook.json");
		// The temporary file sits in the same directory as the target so the move can be atomic;
		// where the file system refuses atomic moves, a plain replacing move is used instead.
		Path temporary = directory.resolve(id + ".playbook.json.tmp");
		Files.writeString(temporary, json, StandardCharsets.UTF_8);
		try {
			Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException ignored) {
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
		// The id returned here is the encoded file stem, while list reports the raw metadata id.
		return new StoredPlaybook(id, scenario.metadata().name(),
				scenario.building().floors().size(), target);
	}

	public static Optional<LoadedPlaybook> load(MinecraftServer server, String id) throws IOException {
		Path target = directory(server).resolve(safeId(id) + ".playbook.json");
		// A missing file gives empty, but a file that fails to parse throws from the importer, and
		// an invalid id throws from safeId.
		if (!Files.isRegularFile(target)) return Optional.empty();
		String json = Files.readString(target, StandardCharsets.UTF_8);
		return Optional.of(new LoadedPlaybook(json, TacticalPlaybookImporter.parse(json), target));
	}

	public static List<StoredPlaybook> list(MinecraftServer server) throws IOException {
		Path directory = directory(server);
		if (!Files.isDirectory(directory)) return List.of();
		try (Stream<Path> files = Files.list(directory)) {
			// Sorting is by encoded file name, and the 256 cap applies before parsing, so
			// unreadable files count toward the cap and are then dropped.
			return files.filter(path -> path.getFileName().toString().endsWith(".playbook.json"))
					.sorted(Comparator.comparing(path -> path.getFileName().toString()))
					.limit(256)
					.map(TacticalPlaybookRepository::describe)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.toList();
		}
	}

	/**
	 * Any read or parse failure, runtime exceptions included, gives empty, so one bad file cannot
	 * break the listing.
	 */
	private static Optional<StoredPlaybook> describe(Path path) {
		try {
			var scenario = TacticalPlaybookImporter.parse(Files.readString(path));
			return Optional.of(new StoredPlaybook(scenario.metadata().id(), scenario.metadata().name(),
					scenario.building().floors().size(), path));
		} catch (Exception ignored) {
			return Optional.empty();
		}
	}

	private static Path directory(MinecraftServer server) {
		if (server == null) throw new IllegalStateException("No integrated or dedicated server is running");
		// Playbooks are stored inside the current world save.
		return server.m_129843_(LevelResource.f_78182_).resolve("data/team_management/playbooks");
	}

	private static String safeId(String id) {
		// Ids must be 1 to 64 characters of letters, digits, dot, underscore, colon or hyphen.
		// Without padding, a 64-character id encodes to 86 characters.
		if (id == null || !id.matches("[A-Za-z0-9._:-]{1,64}")) {
			throw new IllegalArgumentException("Invalid playbook id");
		}
		// Encode the id so the filename cannot contain path separators.
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(id.getBytes(StandardCharsets.UTF_8));
	}
}
