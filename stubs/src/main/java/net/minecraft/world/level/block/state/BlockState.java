// Stand-in for net.minecraft.world.level.block.state.BlockState (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
 public Block m_60734_() { return null; }
 public boolean m_60795_() { return false; }
 public boolean m_60713_(Block block) { return false; }
 public VoxelShape m_60812_(BlockGetter level, BlockPos pos) { return null; }
 public FluidState m_60819_() { return null; }
 public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) { return false; }
 public boolean m_60804_(BlockGetter level, BlockPos pos) { return false; }
 public boolean m_280296_() { return false; }
 public boolean m_280555_() { return false; }
 public <T extends Comparable<T>, V extends T> BlockState m_61124_(Property<T> prop, V value) { return null; }
}
