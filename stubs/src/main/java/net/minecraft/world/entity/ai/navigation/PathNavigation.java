// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.navigation;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.pathfinder.Path;

public abstract class PathNavigation {
 public boolean m_26519_(double x, double y, double z, double speed) { return false; }
 public boolean m_26536_(Path path, double speed) { return false; }
 public boolean m_5624_(Entity target, double speed) { return false; }
 public Path m_26570_() { return null; }
 public boolean m_26571_() { return false; }
 public boolean m_26572_() { return false; }
 public void m_26573_() {}
 public Path m_26524_(double x, double y, double z, int accuracy) { return null; }
 public Path m_7864_(BlockPos pos, int accuracy) { return null; }
}
