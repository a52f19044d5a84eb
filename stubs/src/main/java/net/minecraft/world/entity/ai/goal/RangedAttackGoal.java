// Stand-in for net.minecraft.world.entity.ai.goal.RangedAttackGoal (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class RangedAttackGoal extends Goal {
 public boolean m_8045_() { return false; }
 public void m_8037_() {}
}
