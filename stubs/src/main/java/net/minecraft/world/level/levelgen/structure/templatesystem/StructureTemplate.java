// Stand-in for net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (Minecraft/Forge/mod API, not the real one): called members only.
// The blocks of a structure file (size, palette, blocks[pos, state]); placed without rotation or mirroring.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class StructureTemplate {
    private final Vec3i size;
    private final Map<BlockPos, BlockState> blocks = new LinkedHashMap<>();

    public StructureTemplate(CompoundTag tag) {
        ListTag s = tag.m_128437_("size", 3);
        size = s.size() == 3 ? new Vec3i(intAt(s, 0), intAt(s, 1), intAt(s, 2)) : new Vec3i(0, 0, 0);
        ListTag paletteTag = tag.m_128437_("palettes", 9).isEmpty() ? tag.m_128437_("palette", 10) : (ListTag) tag.m_128437_("palettes", 9).get(0);
        List<BlockState> palette = new ArrayList<>();
        for (int i = 0; i < paletteTag.size(); i++) palette.add(readState(paletteTag.m_128728_(i)));
        ListTag list = tag.m_128437_("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag b = list.m_128728_(i);
            ListTag p = b.m_128437_("pos", 3);
            int state = b.m_128451_("state");
            if (p.size() == 3 && state >= 0 && state < palette.size()) blocks.put(new BlockPos(intAt(p, 0), intAt(p, 1), intAt(p, 2)), palette.get(state));
        }
    }
    private static int intAt(ListTag l, int i) { return Integer.parseInt(l.get(i).getAsString()); }

    /** {Name, Properties} to a state; unknown block ids become plain full blocks, unknown properties are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static BlockState readState(CompoundTag t) {
        Block block = Blocks.byIdStandIn(t.m_128461_("Name"), true);
        BlockState state = block.m_49966_();
        CompoundTag props = t.m_128469_("Properties");
        for (Property p : state.m_61148_().keySet()) {
            Comparable v = props.m_128441_(p.m_61708_()) ? p.parseStandIn(props.m_128461_(p.m_61708_())) : null;
            if (v != null) state = state.m_61124_(p, v);
        }
        return state;
    }

 public Vec3i m_163801_() { return size; }
    /** placeInWorld: sets every block at pos + its offset; false when the level cannot take blocks or the template is empty. */
 public boolean m_230328_(ServerLevelAccessor level, BlockPos pos, BlockPos pivot, StructurePlaceSettings settings, RandomSource random, int flags) {
        if (!(level instanceof Level l) || blocks.isEmpty()) return false;
        blocks.forEach((off, state) -> l.m_7731_(pos.m_7918_(off.m_123341_(), off.m_123342_(), off.m_123343_()), state, flags));
        return true;
    }
}
