// Stand-in for net.minecraft.world.entity.ai.goal.WrappedGoal (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class WrappedGoal extends Goal {
 public boolean m_7620_() { return false; }
 public int m_26012_() { return 0; }
 public Goal m_26015_() { return null; }
}
