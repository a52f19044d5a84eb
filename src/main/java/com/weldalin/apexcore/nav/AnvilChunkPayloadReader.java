/*
 * Reads one chunk's NBT from an Anvil region file, or from its external sibling stream, and
 * validates the header, the compression and the stored coordinates. Each decoded payload holds a
 * reservation from the shared NavTileByteBudget that is released when the payload is closed. read
 * retries readOnce when the files change during the read, which is detected by comparing size,
 * modification time and file key before and after. readBatch reads the location table once, then
 * streams each payload to a consumer and closes it afterwards; it checks stability only once, at
 * the end, and does not retry.
 */
package com.weldalin.apexcore.nav;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;

final class AnvilChunkPayloadReader {
    /**
     * The high bit of the compression byte marks a payload stored in a separate file; the low bits
     * still give the compression type.
     */
    private static final int EXTERNAL_STREAM_FLAG = 0x80;
    /**
     * External streams larger than 16 MiB are rejected before Files.readAllBytes loads them whole.
     */
    private static final long MAX_EXTERNAL_PAYLOAD_BYTES = 16L * 1024L * 1024L;
    private static final int MAX_ATTEMPTS = 2;
    private static final long PAYLOAD_RESERVATION_TIMEOUT_SECONDS = 30L;

    /**
     * Shared across reads; a payload keeps its reservation until ChunkPayload.close.
     */
    private final NavTileByteBudget byteBudget;

    AnvilChunkPayloadReader(NavTileByteBudget byteBudget) {
        this.byteBudget = Objects.requireNonNull(byteBudget, "byteBudget");
    }

    /**
     * Returns the first result that readOnce gives without an UnstableRegionException. Any other
     * IOException propagates at once, without a retry. After two unstable attempts, the last
     * UnstableRegionException is thrown.
     */
    Optional<ChunkPayload> read(Path regionPath, int chunkX, int chunkZ)
            throws IOException, InterruptedException {
        UnstableRegionException lastUnstable = null;
        for (int attempt = 1; attempt <= MAX_ATTEMPTS; attempt++) {
            try {
                return readOnce(regionPath, chunkX, chunkZ);
            } catch (UnstableRegionException unstable) {
                lastUnstable = unstable;
            }
        }
        throw lastUnstable == null
            ? new IOException("Anvil chunk payload read failed")
            : lastUnstable;
    }

    /**
     * Chunks are handled in collection order. A malformed chunk aborts the whole batch with an
     * IOException. Region changes are detected only after every consumer call, so the consumer may
     * already have received data from a file that was changing, and that case is thrown rather
     * than retried.
     */
    BatchStats readBatch(Path regionPath, Collection<ChunkPos> chunks, PayloadConsumer consumer)
            throws IOException, InterruptedException {
        Objects.requireNonNull(chunks, "chunks");
        Objects.requireNonNull(consumer, "consumer");
        if (chunks.isEmpty()) {
            return new BatchStats(0, 0, 0, 0L);
        }
        if (regionPath == null || !Files.exists(regionPath)) {
            return new BatchStats(0, chunks.size(), 0, 0L);
        }
        BasicFileAttributes before = Files.readAttributes(regionPath, BasicFileAttributes.class);
        // A file shorter than the two 4096-byte header tables cannot hold any chunk, so every
        // requested chunk counts as missing.
        if (!before.isRegularFile() || before.size() < 8192L) {
            return new BatchStats(0, chunks.size(), 0, 0L);
        }
        int readChunks = 0;
        int missingChunks = 0;
        int externalChunks = 0;
        long compressedBytes = 0L;
        byte[] locationBytes = new byte[4096];
        try (FileChannel channel = FileChannel.open(regionPath, StandardOpenOption.READ)) {
            readExact(channel, ByteBuffer.wrap(locationBytes), 0L);
            for (ChunkPos chunk : chunks) {
                // The low five bits of each coordinate pick the table slot: chunk (-1, 33) gives
                // 31 + 1 * 32 = 63, so its entry starts at byte 252.
                int localIndex = Math.floorMod(chunk.f_45578_, 32)
                    + Math.floorMod(chunk.f_45579_, 32) * 32;
                int offset = localIndex * 4;
                int location = ((locationBytes[offset] & 0xFF) << 24)
                    | ((locationBytes[offset + 1] & 0xFF) << 16)
                    | ((locationBytes[offset + 2] & 0xFF) << 8)
                    | (locationBytes[offset + 3] & 0xFF);
                Optional<ChunkPayload> payload = readAllocatedPayload(
                    channel,
                    regionPath,
                    before.size(),
                    location,
                    chunk.f_45578_,
                    chunk.f_45579_
                );
                if (payload.isEmpty()) {
                    missingChunks++;
                    continue;
                }
                // Closing the payload right after accept releases its reservation even if the
                // consumer throws, so the consumer must not keep the payload; counts rise only
                // once accept returns.
                try (ChunkPayload value = payload.get()) {
                    consumer.accept(chunk, value);
                    readChunks++;
                    compressedBytes += value.compressedBytes();
                    if (value.external()) {
                        externalChunks++;
                    }
                }
            }
        }
        BasicFileAttributes after = Files.readAttributes(regionPath, BasicFileAttributes.class);
        if (!sameFile(before, after)) {
            throw new UnstableRegionException(
                "Region changed while batched chunk payloads were read: " + regionPath
            );
        }
        return new BatchStats(readChunks, missingChunks, externalChunks, compressedBytes);
    }

    /**
     * Follows the same steps as readOnce but reuses the batch's open channel and region size. The
     * region itself is not rechecked for each chunk, while an external stream is checked straight
     * after it is read.
     */
    private Optional<ChunkPayload> readAllocatedPayload(
        FileChannel channel,
        Path regionPath,
        long regionSize,
        int location,
        int chunkX,
        int chunkZ
    ) throws IOException, InterruptedException {
        // The top 24 bits give the sector offset and the low 8 bits the sector count: 0x00000502
        // means sector 5 for 2 sectors, bytes 20480 to 28672.
        long sectorOffset = (location >>> 8) & 0xFF_FFFFL;
        int sectorCount = location & 0xFF;
        // An all-zero entry marks a chunk that was never stored, which is reported as missing
        // rather than malformed.
        if (sectorOffset == 0L && sectorCount == 0) {
            return Optional.empty();
        }
        // Sectors 0 and 1 hold the header tables, so no payload may start there.
        if (sectorOffset < 2L || sectorCount <= 0) {
            throw malformed(chunkX, chunkZ, "invalid sector allocation");
        }
        // The bound allows the last sector to run up to 4095 bytes past the end of the file, so a
        // short final sector passes; any read past the real end then fails in readExact with an
        // EOFException.
        long allocationEnd = Math.addExact(sectorOffset, sectorCount) * 4096L;
        if (allocationEnd > regionSize + 4096L - 1L) {
            throw malformed(chunkX, chunkZ, "sector allocation extends beyond region file");
        }

        byte[] prefix = new byte[5];
        long payloadOffset = sectorOffset * 4096L;
        readExact(channel, ByteBuffer.wrap(prefix), payloadOffset);
        // The big-endian length counts the compression byte as well, so the compressed data is one
        // byte shorter.
        int declaredLength = ((prefix[0] & 0xFF) << 24)
            | ((prefix[1] & 0xFF) << 16)
            | ((prefix[2] & 0xFF) << 8)
            | (prefix[3] & 0xFF);
        int compressionByte = prefix[4] & 0xFF;
        boolean external = (compressionByte & EXTERNAL_STREAM_FLAG) != 0;
        int compression = compressionByte & ~EXTERNAL_STREAM_FLAG;
        if (declaredLength <= 0) {
            throw malformed(chunkX, chunkZ, "declared payload length is not positive");
        }

        byte[] compressed;
        if (external) {
            // An external entry stores only the compression byte in the region, so its length must
            // be exactly 1.
            if (declaredLength != 1) {
                throw malformed(chunkX, chunkZ, "external payload must have length 1");
            }
            // The sibling file is named from the absolute chunk coordinates, for example
            // c.-1.33.mcc.
            Path sourcePath = regionPath.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc");
            BasicFileAttributes externalBefore =
                Files.readAttributes(sourcePath, BasicFileAttributes.class);
            if (externalBefore.size() <= 0L
                || externalBefore.size() > MAX_EXTERNAL_PAYLOAD_BYTES) {
                throw malformed(chunkX, chunkZ,
                    "external payload size " + externalBefore.size()
                        + " exceeds " + MAX_EXTERNAL_PAYLOAD_BYTES);
            }
            compressed = Files.readAllBytes(sourcePath);
            BasicFileAttributes externalAfter =
                Files.readAttributes(sourcePath, BasicFileAttributes.class);
            if (!sameFile(externalBefore, externalAfter)) {
                throw new UnstableRegionException(
                    "External chunk stream changed while it was read: " + sourcePath
                );
            }
        } else {
            int compressedLength = declaredLength - 1;
            // The space usable for compressed data is the allocation minus the 5-byte prefix: one
            // sector leaves 4091 bytes.
            int allocationBytes = sectorCount * 4096 - 5;
            if (compressedLength < 0 || compressedLength > allocationBytes) {
                throw malformed(chunkX, chunkZ,
                    "payload is truncated or exceeds its sector allocation");
            }
            compressed = new byte[compressedLength];
            readExact(channel, ByteBuffer.wrap(compressed), payloadOffset + 5L);
        }

        // Reserves four times the compressed size, but at least 4 MiB. For example, 100,000 bytes
        // reserves 4,194,304, and 3,000,000 bytes reserves 12,000,000.
        long reservationBytes = Math.max(
            4194304L,
            Math.multiplyExact((long) compressed.length, 4L)
        );
        // Waits up to 30 seconds for budget; a null result is treated as a timeout, and an
        // InterruptedException propagates.
        NavTileByteBudget.Reservation reservation = byteBudget.reserve(
            reservationBytes,
            PAYLOAD_RESERVATION_TIMEOUT_SECONDS,
            TimeUnit.SECONDS
        );
        if (reservation == null) {
            throw new IOException("Timed out waiting for nav payload memory budget");
        }
        // On success, ownership of the reservation passes to the returned ChunkPayload. On any
        // failure, the reservation is released here before rethrowing; IOException and
        // RuntimeException pass through unchanged, and anything else, including an Error, is
        // wrapped in an IOException.
        try {
            CompoundTag tag = decode(compression, compressed, chunkX, chunkZ);
            validateCoordinates(tag, chunkX, chunkZ);
            return Optional.of(new ChunkPayload(
                tag, compressed.length, compression, external, reservation
            ));
        } catch (Throwable failure) {
            reservation.close();
            if (failure instanceof IOException io) {
                throw io;
            }
            if (failure instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IOException("Failed to decode Anvil chunk " + chunkX + "," + chunkZ, failure);
        }
    }

    /**
     * Makes a single attempt on its own channel. A missing, non-regular or too-small region gives
     * an empty result. Region and external-stream stability is checked after the bytes are read
     * but before a reservation is taken, so an unstable read holds no budget when read retries.
     */
    private Optional<ChunkPayload> readOnce(Path regionPath, int chunkX, int chunkZ)
            throws IOException, InterruptedException {
        if (regionPath == null || !Files.exists(regionPath)) {
            return Optional.empty();
        }
        BasicFileAttributes before = Files.readAttributes(regionPath, BasicFileAttributes.class);
        if (!before.isRegularFile() || before.size() < 8192L) {
            return Optional.empty();
        }
        int localIndex = Math.floorMod(chunkX, 32) + Math.floorMod(chunkZ, 32) * 32;
        byte[] locationBytes = new byte[4];
        try (FileChannel channel = FileChannel.open(regionPath, StandardOpenOption.READ)) {
            // Only the 4-byte entry for this chunk is read, not the whole table.
            readExact(channel, ByteBuffer.wrap(locationBytes), localIndex * 4L);
            int location = ((locationBytes[0] & 0xFF) << 24)
                | ((locationBytes[1] & 0xFF) << 16)
                | ((locationBytes[2] & 0xFF) << 8)
                | (locationBytes[3] & 0xFF);
            long sectorOffset = (location >>> 8) & 0xFF_FFFFL;
            int sectorCount = location & 0xFF;
            if (sectorOffset == 0L && sectorCount == 0) {
                return Optional.empty();
            }
            if (sectorOffset < 2L || sectorCount <= 0) {
                throw malformed(chunkX, chunkZ, "invalid sector allocation");
            }
            long allocationEnd = Math.addExact(sectorOffset, sectorCount) * 4096L;
            if (allocationEnd > before.size() + 4096L - 1L) {
                throw malformed(chunkX, chunkZ, "sector allocation extends beyond region file");
            }

            byte[] prefix = new byte[5];
            long payloadOffset = sectorOffset * 4096L;
            readExact(channel, ByteBuffer.wrap(prefix), payloadOffset);
            int declaredLength = ((prefix[0] & 0xFF) << 24)
                | ((prefix[1] & 0xFF) << 16)
                | ((prefix[2] & 0xFF) << 8)
                | (prefix[3] & 0xFF);
            int compressionByte = prefix[4] & 0xFF;
            boolean external = (compressionByte & EXTERNAL_STREAM_FLAG) != 0;
            int compression = compressionByte & ~EXTERNAL_STREAM_FLAG;
            if (declaredLength <= 0) {
                throw malformed(chunkX, chunkZ, "declared payload length is not positive");
            }

            byte[] compressed;
            Path sourcePath = regionPath;
            BasicFileAttributes externalBefore = null;
            if (external) {
                if (declaredLength != 1) {
                    throw malformed(chunkX, chunkZ, "external payload must have length 1");
                }
                sourcePath = regionPath.resolveSibling("c." + chunkX + "." + chunkZ + ".mcc");
                try {
                    externalBefore = Files.readAttributes(sourcePath, BasicFileAttributes.class);
                } catch (NoSuchFileException ex) {
                    throw new IOException("Missing external Anvil stream " + sourcePath, ex);
                }
                long size = externalBefore.size();
                if (size <= 0L || size > MAX_EXTERNAL_PAYLOAD_BYTES) {
                    throw malformed(chunkX, chunkZ,
                        "external payload size " + size + " exceeds " + MAX_EXTERNAL_PAYLOAD_BYTES);
                }
                compressed = Files.readAllBytes(sourcePath);
            } else {
                int compressedLength = declaredLength - 1;
                int allocationBytes = sectorCount * 4096 - 5;
                if (compressedLength < 0 || compressedLength > allocationBytes) {
                    throw malformed(chunkX, chunkZ,
                        "payload is truncated or exceeds its sector allocation");
                }
                compressed = new byte[compressedLength];
                readExact(channel, ByteBuffer.wrap(compressed), payloadOffset + 5L);
            }
            // An UnstableRegionException thrown here sends read into another attempt.
            BasicFileAttributes after = Files.readAttributes(regionPath, BasicFileAttributes.class);
            if (!sameFile(before, after)) {
                throw new UnstableRegionException(
                    "Region changed while chunk payload was read: " + regionPath
                );
            }
            if (externalBefore != null) {
                BasicFileAttributes externalAfter =
                    Files.readAttributes(sourcePath, BasicFileAttributes.class);
                if (!sameFile(externalBefore, externalAfter)) {
                    throw new UnstableRegionException(
                        "External chunk stream changed while it was read: " + sourcePath
                    );
                }
            }

            long reservationBytes = Math.max(
                4194304L,
                Math.multiplyExact((long) compressed.length, 4L)
            );
            NavTileByteBudget.Reservation reservation = byteBudget.reserve(
                reservationBytes,
                PAYLOAD_RESERVATION_TIMEOUT_SECONDS,
                TimeUnit.SECONDS
            );
            if (reservation == null) {
                throw new IOException("Timed out waiting for nav payload memory budget");
            }
            try {
                CompoundTag tag = decode(compression, compressed, chunkX, chunkZ);
                validateCoordinates(tag, chunkX, chunkZ);
                return Optional.of(new ChunkPayload(
                    tag, compressed.length, compression, external, reservation
                ));
            } catch (Throwable failure) {
                reservation.close();
                if (failure instanceof IOException io) {
                    throw io;
                }
                if (failure instanceof RuntimeException runtime) {
                    throw runtime;
                }
                throw new IOException("Failed to decode Anvil chunk " + chunkX + "," + chunkZ, failure);
            }
        }
    }

    /**
     * Type 1 is gzip, 2 is zlib via InflaterInputStream, and 3 is uncompressed. Any other value,
     * such as 4, is reported as malformed. A null parsed root is also malformed.
     */
    private static CompoundTag decode(
        int compression,
        byte[] compressed,
        int chunkX,
        int chunkZ
    ) throws IOException {
        InputStream raw = new ByteArrayInputStream(compressed);
        InputStream stream = switch (compression) {
            case 1 -> new GZIPInputStream(raw);
            case 2 -> new InflaterInputStream(raw);
            case 3 -> raw;
            default -> throw malformed(chunkX, chunkZ, "unsupported compression type " + compression);
        };
        try (DataInputStream input = new DataInputStream(stream)) {
            CompoundTag tag = NbtIo.m_128928_(input);
            if (tag == null) {
                throw malformed(chunkX, chunkZ, "NBT root is missing");
            }
            return tag;
        }
    }

    /**
     * A stored coordinate that differs from the requested one throws. When the guarded check on
     * the key fails, that coordinate is not compared at all.
     */
    private static void validateCoordinates(CompoundTag tag, int chunkX, int chunkZ)
            throws IOException {
        if (tag.m_128425_("xPos", 3) && tag.m_128451_("xPos") != chunkX) {
            throw malformed(chunkX, chunkZ, "NBT xPos=" + tag.m_128451_("xPos"));
        }
        if (tag.m_128425_("zPos", 3) && tag.m_128451_("zPos") != chunkZ) {
            throw malformed(chunkX, chunkZ, "NBT zPos=" + tag.m_128451_("zPos"));
        }
    }

    /**
     * Positional reads leave the channel's own position unchanged and loop until the buffer is
     * full; a -1 result means the file ended early, and a zero-byte read simply tries again at the
     * same offset.
     */
    private static void readExact(FileChannel channel, ByteBuffer buffer, long offset)
            throws IOException {
        long position = offset;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, position);
            if (read < 0) {
                throw new EOFException("Unexpected EOF reading Anvil payload");
            }
            if (read == 0) {
                continue;
            }
            position += read;
        }
    }

    /**
     * Two files count as the same when their size, modification time and file key all match;
     * Objects.equals treats two null file keys as equal.
     */
    private static boolean sameFile(BasicFileAttributes left, BasicFileAttributes right) {
        return left.size() == right.size()
            && left.lastModifiedTime().equals(right.lastModifiedTime())
            && Objects.equals(left.fileKey(), right.fileKey());
    }

    /**
     * Only builds the exception, so each caller writes throw in front of it.
     */
    private static IOException malformed(int chunkX, int chunkZ, String reason) {
        return new IOException(
            "Malformed Anvil chunk " + chunkX + "," + chunkZ + ": " + reason
        );
    }

    /**
     * An IOException from accept propagates out of readBatch after the payload has been closed.
     */
    @FunctionalInterface
    interface PayloadConsumer {
        void accept(ChunkPos chunk, ChunkPayload payload) throws IOException;
    }

    /**
     * Totals of chunks delivered, chunks with no stored data, chunks read from external streams,
     * and compressed bytes delivered.
     */
    record BatchStats(
        int readChunks,
        int missingChunks,
        int externalChunks,
        long compressedBytes
    ) {}

    /**
     * Wraps a decoded chunk together with the budget reservation it holds; callers must close it
     * to return that budget.
     */
    static final class ChunkPayload implements AutoCloseable {
        private final CompoundTag tag;
        private final int compressedBytes;
        private final int compression;
        private final boolean external;
        private final NavTileByteBudget.Reservation reservation;

        private ChunkPayload(
            CompoundTag tag,
            int compressedBytes,
            int compression,
            boolean external,
            NavTileByteBudget.Reservation reservation
        ) {
            this.tag = tag;
            this.compressedBytes = compressedBytes;
            this.compression = compression;
            this.external = external;
            this.reservation = reservation;
        }

        CompoundTag tag() {
            return tag;
        }

        int compressedBytes() {
            return compressedBytes;
        }

        int compression() {
            return compression;
        }

        boolean external() {
            return external;
        }

        @Override
        public void close() {
            reservation.close();
        }
    }

    /**
     * Marks a region or external stream that changed during a read, which is the only failure that
     * read retries.
     */
    private static final class UnstableRegionException extends IOException {
        private UnstableRegionException(String message) {
            super(message);
        }
    }
}
