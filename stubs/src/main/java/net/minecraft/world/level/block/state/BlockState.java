// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft/Forge/mod API, not the real one): called members only.
// A block plus its property values; states are compared by value.
package net.minecraft.world.level.block.state;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }
 public Block m_60734_() { return block; }
 public boolean m_60795_() { return block == Blocks.f_50016_ || block.airStandIn; }
 public boolean m_60713_(Block block) { return this.block == block; }
 /**
  * One shape per block for any state or position; the game's collision shape can follow the state,
  * as a ladder's facing does.
  */
 public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return block.shapeStandIn; }
 public FluidState m_60819_() { return FluidState.EMPTY; }
    // Only full cubes are sturdy; fences, walls, doors and ladders are not.
 public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return block.fullStandIn; }
 public boolean m_60804_(BlockGetter level, BlockPos pos) { return block.fullStandIn && block != Blocks.f_50375_; }
 public boolean m_280296_() { return !block.shapeStandIn.m_83281_(); }
 public boolean m_280555_() { return m_280296_(); }
 public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> prop, V value) {
        if (!values.containsKey(prop)) throw new IllegalArgumentException("Cannot set property " + prop + " as it does not exist in " + block);
        if (!prop.m_6908_().contains(value)) throw new IllegalArgumentException("Cannot set property " + prop + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(prop, value);
        return new BlockState(block, copy);
    }
    public Map<Property<?>, Comparable<?>> m_61148_() { return values; } // getValues()

    /**
     * The game shares one instance per state and compares by identity; here m_61124_ builds new
     * objects, so equality goes by block and values.
     */
    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("Block{" + block.idStandIn + "}");
        if (!values.isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            values.forEach((p, v) -> j.add(p.m_61708_() + "=" + v.toString().toLowerCase(Locale.ROOT)));
            sb.append(j);
        }
        return sb.toString();
    }
}
