// Stand-in for net.minecraft.world.phys.BlockHitResult (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;

public class BlockHitResult extends HitResult {
 public BlockPos m_82425_() { return null; }
}
