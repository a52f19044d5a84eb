// Stand-in for net.minecraft.world.entity.ai.goal.GoalSelector (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class GoalSelector {
 public void m_25352_(int priority, Goal goal) {}
 public void m_25363_(Goal goal) {}
 public Set<WrappedGoal> m_148105_() { return null; }
}
