/*
 * Decodes a chunk's saved section data into per-section palettes of RegionalSemanticCell values,
 * then answers block queries by world coordinates. The constructor walks the section list once,
 * decodes each entry and indexes it by its Y value. A lookup picks the section by floor-dividing y
 * by 16, then reads a packed palette index from that section's long array. A missing section reads
 * as non-opaque, non-fluid air. A palette index that falls outside the palette reads as opaque
 * UNKNOWN.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.RegionalSemanticCell;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class ChunkNbtBlockCellReader {
    private static final int SECTION_SIZE = 16;

    /**
     * Keyed by section Y, so a later entry with the same Y replaces an earlier one. The map stays
     * empty when the constructor's guard returns early.
     */
    private final Map<Integer, Section> sections = new HashMap<>();

    public ChunkNbtBlockCellReader(CompoundTag chunkTag) {
        // Without a usable section list the reader stays empty, and every lookup falls back to
        // air.
        if (chunkTag == null || !chunkTag.m_128425_("sections", 9)) {
            return;
        }
        ListTag list = chunkTag.m_128437_("sections", 10);
        for (int i = 0; i < list.size(); i++) {
            Section section = Section.decode(list.m_128728_(i));
            // Sections with no block states or an empty palette decode to null and are skipped, so
            // their blocks read as air.
            if (section != null) {
                this.sections.put(section.sectionY(), section);
            }
        }
    }

    public ChunkVoxelGridBuilder.BlockCell cellAt(int x, int y, int z) {
        return regionalCellAt(x, y, z).blockCell();
    }

    public RegionalSemanticCell regionalCellAt(int x, int y, int z) {
        // floorDiv keeps negative heights in the right section: y = -1 gives section -1, not 0.
        int sectionY = Math.floorDiv(y, SECTION_SIZE);
        Section section = sections.get(sectionY);
        if (section == null) {
            return new RegionalSemanticCell(SemanticNavCell.AIR, false, false);
        }
        // The & 15 masks give local coordinates 0..15 for negative values too, e.g. x = -1 gives
        // 15.
        return section.cellAt(x & 15, y & 15, z & 15);
    }

    private record Section(int sectionY, RegionalSemanticCell[] palette, long[] data, int bitsPerEntry) {
        private static Section decode(CompoundTag sectionTag) {
            if (sectionTag == null || !sectionTag.m_128425_("block_states", 10)) {
                return null;
            }
            CompoundTag blockStates = sectionTag.m_128469_("block_states");
            if (!blockStates.m_128425_("palette", 9)) {
                return null;
            }
            ListTag paletteTag = blockStates.m_128437_("palette", 10);
            if (paletteTag.isEmpty()) {
                return null;
            }
            RegionalSemanticCell[] palette = new RegionalSemanticCell[paletteTag.size()];
            for (int i = 0; i < paletteTag.size(); i++) {
                String name = paletteTag.m_128728_(i).m_128461_("Name");
                SemanticNavCell semantic = SemanticBlockNameClassifier.classify(name);
                // Only plain water and lava count as fluid, and a fluid is never opaque.
                boolean fluid = name.equals("minecraft:water") || name.equals("minecraft:lava");
                // A block is opaque only when it is not air, door, glass or climb surface, not
                // fluid, and not any kind of fire.
                boolean opaque = semantic != SemanticNavCell.AIR
                        && semantic != SemanticNavCell.DOOR_OR_GATE
                        && semantic != SemanticNavCell.WINDOW_OR_GLASS
                        && semantic != SemanticNavCell.CLIMB_SURFACE
                        && !fluid
                        && !name.endsWith(":fire")
                        && !name.equals("minecraft:soul_fire");
                palette[i] = new RegionalSemanticCell(semantic, opaque, fluid);
            }
            // A missing data array becomes empty, which paletteIndex reads as index 0.
            long[] data = blockStates.m_128425_("data", 12) ? blockStates.m_128467_("data") : new long[0];
            return new Section(sectionTag.m_128445_("Y"), palette, data, bitsPerEntry(palette.length));
        }

        private RegionalSemanticCell cellAt(int localX, int localY, int localZ) {
            int paletteIndex = paletteIndex(localX, localY, localZ);
            if (paletteIndex < 0 || paletteIndex >= palette.length) {
                return new RegionalSemanticCell(SemanticNavCell.UNKNOWN, true, false);
            }
            return palette[paletteIndex];
        }

        private int paletteIndex(int localX, int localY, int localZ) {
            // A single-entry palette carries no data, so every block in the section shares entry
            // 0.
            if (palette.length == 1 || data.length == 0) {
                return 0;
            }
            // Blocks are ordered Y, then Z, then X, so local (x 1, y 2, z 3) gives 2*256 + 3*16 +
            // 1 = 561.
            int blockIndex = (localY * SECTION_SIZE * SECTION_SIZE) + (localZ * SECTION_SIZE) + localX;
            // Entries never span two longs. With 5 bits, 12 entries fit per long and the top 4
            // bits go unused. Block 561 then sits in long 46 at bit offset 9*5 = 45.
            int valuesPerLong = 64 / bitsPerEntry;
            int longIndex = blockIndex / valuesPerLong;
            int bitOffset = (blockIndex % valuesPerLong) * bitsPerEntry;
            if (longIndex < 0 || longIndex >= data.length) {
                return 0;
            }
            long mask = (1L << bitsPerEntry) - 1L;
            return (int) ((data[longIndex] >>> bitOffset) & mask);
        }

        private static int bitsPerEntry(int paletteSize) {
            // Bits needed to hold the highest index, with a floor of 4: a palette of 17 needs 5
            // bits, while a palette of 3 still uses 4.
            int bits = 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1));
            return Math.max(4, bits);
        }
    }
}
