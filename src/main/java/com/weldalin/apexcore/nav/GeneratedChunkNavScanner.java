/*
 * Sorts each chunk of a nav region into loaded, generated or missing. A chunk that passes the
 * loaded test counts as loaded. Otherwise a stored tag from the m_223454_ future on the level's
 * f_8325_ makes it generated, and anything else is missing. The level-based scan wraps these two
 * lookups as a predicate and a reader and passes them to the package-level scan, which does the
 * counting and also accepts other lookups. Read failures are logged at debug level and count as
 * missing instead of being thrown.
 */
package com.weldalin.apexcore.nav;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Classifies the chunks of a nav region as loaded, generated in chunk storage, or missing. */
public final class GeneratedChunkNavScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratedChunkNavScanner.class);

    private GeneratedChunkNavScanner() {}

    public static ScanResult scan(ServerLevel level, NavRegion region) {
        // A null level gives an empty result rather than counting every chunk as missing; a null
        // region is handled the same way by the inner scan.
        if (level == null) return ScanResult.empty();
        return scan(
                region,
                pos -> level.m_7726_().m_5563_(pos.f_45578_, pos.f_45579_),
                pos -> readGeneratedChunk(level, pos));
    }

    public static Availability availability(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) return Availability.MISSING;
        // The loaded test comes first, so storage is read only for unloaded chunks, and that read
        // blocks through join in readGeneratedChunk.
        if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) return Availability.LOADED;
        return generatedChunkTag(level, chunk).isPresent()
                ? Availability.GENERATED
                : Availability.MISSING;
    }

    /**
     * Non-blocking form of availability. The storage future maps to GENERATED when it completes
     * with a present tag, and to MISSING when the tag is empty, null or the read fails, so the
     * returned future completes normally even on read errors.
     */
    public static CompletableFuture<Availability> availabilityAsync(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) return CompletableFuture.completedFuture(Availability.MISSING);
        if (level.m_7726_().m_5563_(chunk.f_45578_, chunk.f_45579_)) {
            return CompletableFuture.completedFuture(Availability.LOADED);
        }
        // An exception thrown while starting the read is caught as well and gives an already
        // completed MISSING future.
        try {
            return level.m_7726_().f_8325_.m_223454_(chunk).handle((tag, failure) -> {
                if (failure != null) {
                    LOGGER.debug("Chunk storage read failed for {}", chunk, failure);
                    return Availability.MISSING;
                }
                return tag != null && tag.isPresent() ? Availability.GENERATED : Availability.MISSING;
            });
        } catch (RuntimeException ex) {
            LOGGER.debug("Chunk storage read failed for {}", chunk, ex);
            return CompletableFuture.completedFuture(Availability.MISSING);
        }
    }

    /**
     * Returns the stored tag without checking whether the chunk is loaded; the result is empty for
     * null arguments or any read failure.
     */
    public static Optional<CompoundTag> generatedChunkTag(ServerLevel level, ChunkPos chunk) {
        if (level == null || chunk == null) return Optional.empty();
        return readGeneratedChunk(level, chunk);
    }

    static ScanResult scan(
            NavRegion region,
            Predicate<ChunkPos> loadedChunks,
            Function<ChunkPos, Optional<CompoundTag>> generatedChunkReader) {
        if (region == null || loadedChunks == null || generatedChunkReader == null) {
            return ScanResult.empty();
        }

        // Insertion order follows region.chunks(), so scannedChunks lists loaded and generated
        // chunks in region order; missing chunks are counted but not kept. For example, 4 chunks
        // with 1 loaded, 2 stored and 1 absent give 3 scanned chunks and counts of 1, 2 and 1.
        Set<ChunkPos> scanned = new LinkedHashSet<>();
        int loaded = 0;
        int generated = 0;
        int missing = 0;
        for (ChunkPos chunk : region.chunks()) {
            if (loadedChunks.test(chunk)) {
                scanned.add(chunk);
                loaded++;
                continue;
            }

            // A reader that throws is treated like one that returns empty, so one bad chunk counts
            // as missing instead of ending the scan.
            Optional<CompoundTag> tag = Optional.empty();
            try {
                tag = generatedChunkReader.apply(chunk);
            } catch (RuntimeException ex) {
                LOGGER.debug("Failed to read generated chunk {} for nav scan", chunk, ex);
            }
            if (tag.isPresent()) {
                scanned.add(chunk);
                generated++;
            } else {
                missing++;
            }
        }

        return new ScanResult(Set.copyOf(scanned), loaded, generated, missing);
    }

    /**
     * Blocks the calling thread until the storage future completes. join wraps failures in
     * CompletionException, which is a RuntimeException, so they are logged and turned into empty.
     */
    private static Optional<CompoundTag> readGeneratedChunk(ServerLevel level, ChunkPos chunk) {
        try {
            return level.m_7726_().f_8325_.m_223454_(chunk).join();
        } catch (RuntimeException ex) {
            LOGGER.debug("Chunk storage read failed for {}", chunk, ex);
            return Optional.empty();
        }
    }

    public enum Availability {LOADED, GENERATED, MISSING}

    public record ScanResult(
            Set<ChunkPos> scannedChunks,
            int loadedChunks,
            int generatedChunks,
            int missingChunks) {
        /**
         * Normalises the inputs: a null set becomes empty, the set is copied into an unmodifiable
         * one that rejects null elements, and negative counts are clamped to zero, so -3 becomes
         * 0.
         */
        public ScanResult {
            scannedChunks = Set.copyOf(scannedChunks == null ? Set.of() : scannedChunks);
            loadedChunks = Math.max(0, loadedChunks);
            generatedChunks = Math.max(0, generatedChunks);
            missingChunks = Math.max(0, missingChunks);
        }

        public static ScanResult empty() {
            return new ScanResult(Set.of(), 0, 0, 0);
        }
    }
}
