// Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.goal;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
    protected Mob f_25512_;
 public boolean m_8036_() { return false; }
 public boolean m_8045_() { return false; }
}
