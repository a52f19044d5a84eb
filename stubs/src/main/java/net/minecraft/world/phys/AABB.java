// Stand-in for net.minecraft.world.phys.AABB (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.phys;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class AABB {
 public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {}
 public AABB(Vec3 a, Vec3 b) {}
    public double f_82288_;
    public double f_82290_;
    public double f_82291_;
    public double f_82292_;
    public double f_82293_;
 public AABB m_82400_(double d) { return null; }
 public boolean m_82381_(AABB o) { return false; }
 public boolean m_82390_(Vec3 p) { return false; }
 public AABB inflate(double d) { return null; }
    protected AABB() {}
}
