// Stand-in for net.minecraft.world.level.chunk.storage.ChunkSerializer (Minecraft/Forge/mod API, not the real one): called members only.
// Writes a chunk in the 1.20 chunk NBT layout: sections with a block-state palette and packed indices (y, z, x order).
package net.minecraft.world.level.chunk.storage;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkSerializer {
 /**
  * Writes only positions, status and section block states, reading blocks from the level; the
  * game's serializer also writes biomes, heightmaps, light, block entities and entities.
  */
 public static CompoundTag m_63454_(ServerLevel level, ChunkAccess chunk) {
        ChunkPos cp = chunk.m_7697_();
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("DataVersion", 3465);
        tag.m_128405_("xPos", cp.f_45578_);
        tag.m_128405_("yPos", level.m_141937_() >> 4);
        tag.m_128405_("zPos", cp.f_45579_);
        tag.m_128359_("Status", "minecraft:full");
        ListTag sections = new ListTag();
        for (int sy = level.m_141937_() >> 4; sy < level.m_151558_() >> 4; sy++) {
            List<BlockState> palette = new ArrayList<>();
            Map<BlockState, Integer> index = new HashMap<>();
            int[] cells = new int[4096];
            for (int i = 0; i < 4096; i++) {
                BlockState s = level.blockAtStandIn(cp.m_45604_() + (i & 15), (sy << 4) + (i >> 8), cp.m_45605_() + ((i >> 4) & 15));
                cells[i] = index.computeIfAbsent(s, k -> { palette.add(k); return palette.size() - 1; });
            }
            CompoundTag states = new CompoundTag();
            ListTag pal = new ListTag();
            for (BlockState s : palette) pal.add(stateTag(s));
            states.m_128365_("palette", pal);
            if (palette.size() > 1) {
                int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1)), perLong = 64 / bits;
                long[] data = new long[(4096 + perLong - 1) / perLong];
                for (int i = 0; i < 4096; i++) data[i / perLong] |= (long) cells[i] << ((i % perLong) * bits);
                states.putLongArray("data", data);
            }
            CompoundTag section = new CompoundTag();
            section.putByte("Y", (byte) sy);
            section.m_128365_("block_states", states);
            sections.add(section);
        }
        tag.m_128365_("sections", sections);
        return tag;
    }

    /** {Name: id, Properties: {name: value}} as in palettes and structure files. */
    public static CompoundTag stateTag(BlockState s) {
        CompoundTag t = new CompoundTag();
        t.m_128359_("Name", s.m_60734_().idStandIn);
        if (!s.m_61148_().isEmpty()) {
            CompoundTag props = new CompoundTag();
            s.m_61148_().forEach((p, v) -> props.m_128359_(p.m_61708_(), v.toString().toLowerCase(Locale.ROOT)));
            t.m_128365_("Properties", props);
        }
        return t;
    }
}
