// Stand-in for net.minecraft.world.entity.ai.control.LookControl (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.control;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LookControl {
 public void m_24960_(Entity e, float yMax, float xMax) {}
 public void m_148051_(Entity e) {}
 public void m_24946_(double x, double y, double z) {}
 public void m_24950_(double x, double y, double z, float yMax, float xMax) {}
 public void m_24964_(Vec3 v) {}
}
