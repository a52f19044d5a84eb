// Stand-in for net.minecraft.gametest.framework.GameTestHelper (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.state.BlockState;

public class GameTestHelper {
 public ServerLevel m_177100_() { return null; }
 public BlockPos m_177449_(BlockPos rel) { return null; }
 public void m_177252_(BlockPos rel, BlockState state) {}
 public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) { return null; }
 public long m_177436_() { return 0L; }
 public void m_177127_(long tick, Runnable r) {}
 public void m_177423_(Runnable r) {}
 public void m_177410_(Runnable r) {}
 public void m_177412_() {}
 public void m_177284_(String msg) {}
 public void m_246336_(boolean cond, String msg) {}
}
