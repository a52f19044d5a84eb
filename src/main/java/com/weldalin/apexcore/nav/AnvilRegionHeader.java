package com.weldalin.apexcore.nav;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * Immutable presence map decoded from the fixed 4096-byte location table that starts
 * every Anvil region file.
 *
 * <p>Each of the 1024 local chunk positions advertises an allocation through one
 * 32-bit entry: the high twenty-four bits are a sector offset from the start of the
 * file, and the low eight bits are the allocation length in sectors. The file begins
 * with two 4KiB sectors, one location-table block and one timestamp-table block.
 * Chunk payload allocations therefore start at sector two or later and span at
 * least one sector. The timestamp table is intentionally ignored here.
 *
 * <p>{@link #decode(byte[], long)} is strict: malformed entries and allocation
 * overlaps are rejected. {@link #decodeLenient(byte[], long)} marks individually
 * out-of-range entries as malformed (including allocations beyond the file length)
 * and clears every entry participating in an overlap so diagnostics can count the
 * malformed entries without publishing disputed presence data.
 */
final class AnvilRegionHeader {
    /**
     * Sector size and table size are both 4096 bytes, but they are separate rules: one sizes file
     * allocations, the other sizes the table passed to decode.
     */
    static final int SECTOR_BYTES = 4_096;
    static final int LOCATION_TABLE_BYTES = 4_096;
    /**
     * 8192 bytes: the location table plus the timestamp sector. Anything shorter is rejected
     * before any entry is read.
     */
    static final long MIN_REGION_FILE_BYTES = SECTOR_BYTES + (long) LOCATION_TABLE_BYTES;
    static final int ENTRY_COUNT = 1_024;

    private final BitSet presentChunks;

    private AnvilRegionHeader(BitSet presentChunks) {
        // Cloned so the header keeps its own copy and stays unchanged if the decoder's working set
        // is modified later.
        this.presentChunks = (BitSet) presentChunks.clone();
    }

    /** Header representation for a region file that has not been created on disk yet. */
    static AnvilRegionHeader empty() {
        return new AnvilRegionHeader(new BitSet(ENTRY_COUNT));
    }

    /**
     * Decode the raw big-endian location table.
     *
     * @throws IllegalArgumentException for structural corruption, including overlaps
     */
    static AnvilRegionHeader decode(byte[] locationTable, long fileSize) {
        if (locationTable == null || locationTable.length != LOCATION_TABLE_BYTES) {
            throw new IllegalArgumentException("Anvil location table must be exactly 4096 bytes");
        }
        if (fileSize < MIN_REGION_FILE_BYTES) {
            throw new IllegalArgumentException(
                    "Anvil region file is shorter than its 8192-byte header");
        }

        // A partial trailing sector counts as a whole sector. For example, a 12289-byte file gives
        // 3 + 1 = 4 sectors, so an allocation ending at sector 4 is accepted.
        long maxSectors = ceilDiv(fileSize, SECTOR_BYTES);
        BitSet present = new BitSet(ENTRY_COUNT);
        List<Allocation> allocations = new ArrayList<>();
        for (int index = 0; index < ENTRY_COUNT; index++) {
            // Entry i occupies bytes 4i..4i+3, so entry 1023 starts at byte 4092.
            int offset = index * Integer.BYTES;
            // Masking each byte with 0xff stops sign extension from filling the higher bits.
            int raw = ((locationTable[offset] & 0xff) << 24)
                    | ((locationTable[offset + 1] & 0xff) << 16)
                    | ((locationTable[offset + 2] & 0xff) << 8)
                    | (locationTable[offset + 3] & 0xff);
            // For example, raw 0x00000502 gives sector offset 5 and count 2, covering sectors 5
            // and 6 (end exclusive 7).
            long sectorOffset = (raw >>> 8) & 0x00ff_ffffL;
            long sectorCount = raw & 0xffL;
            // An all-zero entry means the chunk is absent. It is neither present nor malformed.
            if (sectorOffset == 0L && sectorCount == 0L) {
                continue;
            }
            if (sectorOffset == 0L || sectorCount == 0L) {
                throw malformed(index, "offset and sector count must either both be zero or both be non-zero");
            }
            if (sectorOffset < 2L) {
                throw malformed(index, "chunk allocation overlaps the Anvil header");
            }
            long endExclusive;
            try {
                endExclusive = Math.addExact(sectorOffset, sectorCount);
            } catch (ArithmeticException exception) {
                throw malformed(index, "chunk allocation overflows the sector range");
            }
            if (endExclusive > maxSectors) {
                throw malformed(index, "chunk allocation extends beyond the region file");
            }
            present.set(index);
            allocations.add(new Allocation(sectorOffset, endExclusive, index));
        }

        // After sorting by start sector, checking neighbours is enough. If an entry overlaps a
        // later one, it also overlaps every entry that starts between them.
        allocations.sort(Comparator.comparingLong(Allocation::startSector));
        for (int index = 1; index < allocations.size(); index++) {
            Allocation previous = allocations.get(index - 1);
            Allocation current = allocations.get(index);
            if (current.startSector() < previous.endSectorExclusive()) {
                throw malformed(current.chunkIndex(),
                        "chunk allocation overlaps entry " + previous.chunkIndex());
            }
        }
        return new AnvilRegionHeader(present);
    }

    /**
     * Decode a table, skipping individually bad entries. All allocations involved in
     * an overlap are omitted from the presence map and counted as malformed.
     */
    static DecodeResult decodeLenient(byte[] locationTable, long fileSize) {
        if (locationTable == null || locationTable.length != LOCATION_TABLE_BYTES) {
            throw new IllegalArgumentException("Anvil location table must be exactly 4096 bytes");
        }
        if (fileSize < MIN_REGION_FILE_BYTES) {
            throw new IllegalArgumentException(
                    "Anvil region file is shorter than its 8192-byte header");
        }

        long maxSectors = ceilDiv(fileSize, SECTOR_BYTES);
        BitSet present = new BitSet(ENTRY_COUNT);
        BitSet invalid = new BitSet(ENTRY_COUNT);
        List<Allocation> allocations = new ArrayList<>();
        for (int index = 0; index < ENTRY_COUNT; index++) {
            int offset = index * Integer.BYTES;
            int raw = ((locationTable[offset] & 0xff) << 24)
                    | ((locationTable[offset + 1] & 0xff) << 16)
                    | ((locationTable[offset + 2] & 0xff) << 8)
                    | (locationTable[offset + 3] & 0xff);
            long sectorOffset = (raw >>> 8) & 0x00ff_ffffL;
            long sectorCount = raw & 0xffL;
            if (sectorOffset == 0L && sectorCount == 0L) {
                continue;
            }
            long endExclusive;
            if (sectorOffset == 0L || sectorCount == 0L || sectorOffset < 2L) {
                invalid.set(index);
                continue;
            }
            try {
                endExclusive = Math.addExact(sectorOffset, sectorCount);
            } catch (ArithmeticException exception) {
                invalid.set(index);
                continue;
            }
            if (endExclusive > maxSectors) {
                invalid.set(index);
                continue;
            }
            present.set(index);
            allocations.add(new Allocation(sectorOffset, endExclusive, index));
        }

        allocations.sort(Comparator.comparingLong(Allocation::startSector));
        // Entries are sorted by start, so the inner scan can stop at the first later entry that
        // begins at or after this one's end. Every entry in an overlapping group is marked, not
        // just the later one.
        for (int left = 0; left < allocations.size(); left++) {
            Allocation leftAllocation = allocations.get(left);
            for (int right = left + 1; right < allocations.size(); right++) {
                Allocation rightAllocation = allocations.get(right);
                if (rightAllocation.startSector() >= leftAllocation.endSectorExclusive()) {
                    break;
                }
                invalid.set(leftAllocation.chunkIndex());
                invalid.set(rightAllocation.chunkIndex());
            }
        }

        // Overlap participants were set in present earlier and are removed here. Each entry is
        // counted once in the malformed total, whichever check flagged it.
        present.andNot(invalid);
        return new DecodeResult(new AnvilRegionHeader(present), invalid.cardinality());
    }

    /** Whether the chunk at local region coordinates (0..31) is present. */
    boolean hasLocalChunk(int localX, int localZ) {
        // Coordinates outside 0..31 report absence instead of throwing.
        if (localX < 0 || localX >= 32 || localZ < 0 || localZ >= 32) {
            return false;
        }
        // x + z*32 matches the table order, so (1, 2) reads entry 65.
        return presentChunks.get(localX + localZ * 32);
    }

    /** Whether the chunk at the local position of these absolute chunk coordinates is present. */
    boolean hasChunk(int chunkX, int chunkZ) {
        // floorMod maps negative coordinates into 0..31. For example, chunk -1 maps to local 31,
        // not -1.
        return hasLocalChunk(Math.floorMod(chunkX, 32), Math.floorMod(chunkZ, 32));
    }

    int presentChunkCount() {
        return presentChunks.cardinality();
    }

    private static long ceilDiv(long value, long divisor) {
        return (value / divisor) + (value % divisor == 0L ? 0L : 1L);
    }

    private static IllegalArgumentException malformed(int index, String reason) {
        return new IllegalArgumentException(
                "Malformed Anvil location entry " + index + ": " + reason);
    }

    private record Allocation(long startSector, long endSectorExclusive, int chunkIndex) {
    }

    /** Result of permissive decoding plus the number of invalid allocation entries found. */
    record DecodeResult(AnvilRegionHeader header, int malformedEntries) {
    }
}
