// Stand-in for net.minecraft.world.level.block.Block (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Holder;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
 public BlockState m_49966_() { return null; }
 public String m_7705_() { return null; }
 public Holder.Reference<Block> m_204297_() { return null; }
}
