// Stand-in for net.minecraft.world.level.block.Block (Minecraft/Forge/mod API, not the real one): called members only.
// A block is an id, a collision shape (empty, full cube, or a taller post for fences/walls) and its state properties.
package net.minecraft.world.level.block;

import java.util.*;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block {
    public final String idStandIn;
    public final VoxelShape shapeStandIn;
    public final boolean fullStandIn, airStandIn;
    private BlockState defaultState;

    public Block(String id, VoxelShape shape, boolean full, Property<?>... props) {
        this.idStandIn = id;
        this.shapeStandIn = shape;
        this.fullStandIn = full;
        this.airStandIn = id.endsWith("air");
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : props) values.put(p, p.m_6908_().get(0));
        this.defaultState = new BlockState(this, values);
    }
 public BlockState m_49966_() { return defaultState; }
    protected final void m_49959_(BlockState state) { defaultState = state; } // registerDefaultState
 public String m_7705_() { return "block." + idStandIn.replace(':', '.'); }
 public Holder.Reference<Block> m_204297_() {
        return Blocks.REGISTRY.holder(this);
    }
    @Override public String toString() { return "Block{" + idStandIn + "}"; }
}
