// Stand-in for net.minecraft.world.phys.Vec3 (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;

public class Vec3 implements net.minecraft.core.Position {
 public Vec3(double x, double y, double z) {}
    public double f_82479_;
    public double f_82480_;
    public double f_82481_;
    public static Vec3 f_82478_;
 public Vec3 m_82549_(Vec3 o) { return null; }
 public Vec3 m_82520_(double x, double y, double z) { return null; }
 public Vec3 m_82546_(Vec3 o) { return null; }
 public Vec3 m_82490_(double f) { return null; }
 public Vec3 m_82542_(double x, double y, double z) { return null; }
 public Vec3 m_82541_() { return null; }
 public Vec3 m_82548_() { return null; }
 public double m_82526_(Vec3 o) { return 0.0; }
 public double m_82553_() { return 0.0; }
 public double m_82556_() { return 0.0; }
 public double m_82554_(Vec3 o) { return 0.0; }
 public double m_82557_(Vec3 o) { return 0.0; }
 public static Vec3 m_82512_(Vec3i p) { return null; }
 public static Vec3 m_82539_(Vec3i p) { return null; }
    protected Vec3() {}
}
