// Stand-in for net.minecraft.world.entity.ai.navigation.PathNavigation (Minecraft/Forge/mod API, not the real one): called members only.
// Straight-line paths: one node per block column from the mob toward the target, each at a standable height within
// one block up or three down of the previous; the path ends where that fails. Followed node by node via the MoveControl.
package net.minecraft.world.entity.ai.navigation;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    private static final int MAX_NODES = 128;
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int tick, lastProgressTick;
    private Vec3 lastProgressPos;

    protected PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /** True if a mob can stand with its feet in the block: feet and head free of collision, solid block below that is
     *  no taller than a block (fences and walls, 1.5 high, cannot be stepped onto, as in the real walk evaluator). */
    public static boolean standableStandIn(Level level, int x, int y, int z) {
        return level.blockAtStandIn(x, y, z).m_60812_(level, null).m_83281_() && level.blockAtStandIn(x, y + 1, z).m_60812_(level, null).m_83281_()
                && level.blockAtStandIn(x, y - 1, z).m_280555_()
                && level.blockAtStandIn(x, y - 1, z).m_60812_(level, null).m_83297_(net.minecraft.core.Direction.Axis.Y) <= 1.0;
    }
    /** A standable y in the column near `fromY`: same, one up, then up to three down; Integer.MIN_VALUE if none. */
    public static int standYStandIn(Level level, int x, int fromY, int z) {
        for (int y : new int[]{fromY, fromY + 1, fromY - 1, fromY - 2, fromY - 3}) if (standableStandIn(level, x, y, z)) return y;
        return Integer.MIN_VALUE;
    }

    /** createPath: null while the mob is in the air; the current path again when it goes to the same block. */
 public Path m_26524_(double x, double y, double z, int accuracy) {
        BlockPos start = mob.m_20183_();
        int tx = (int) Math.floor(x), ty = (int) Math.floor(y), tz = (int) Math.floor(z);
        if (!mob.m_20096_()) return null;
        if (path != null && !path.m_77392_() && path.m_77406_().equals(new BlockPos(tx, ty, tz))) return path;
        List<Node> nodes = new ArrayList<>();
        int cy = standYStandIn(level, start.m_123341_(), start.m_123342_(), start.m_123343_());
        if (cy == Integer.MIN_VALUE) cy = start.m_123342_();
        nodes.add(new Node(start.m_123341_(), cy, start.m_123343_()));
        int dx = tx - start.m_123341_(), dz = tz - start.m_123343_(), steps = Math.min(Math.max(Math.abs(dx), Math.abs(dz)), MAX_NODES);
        for (int i = 1; i <= steps; i++) {
            int px = start.m_123341_() + Math.round((float) dx * i / steps), pz = start.m_123343_() + Math.round((float) dz * i / steps);
            int py = standYStandIn(level, px, cy, pz);
            if (py == Integer.MIN_VALUE) break;
            nodes.add(new Node(px, py, pz));
            cy = py;
        }
        Node end = nodes.get(nodes.size() - 1);
        boolean reached = Math.max(Math.abs(end.f_77271_ - tx), Math.abs(end.f_77273_ - tz)) <= Math.max(accuracy, 1) && Math.abs(end.f_77272_ - ty) <= accuracy + 1;
        return new Path(nodes, new BlockPos(tx, ty, tz), reached);
    }
 public Path m_7864_(BlockPos pos, int accuracy) { return m_26524_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, accuracy); }
 public boolean m_26519_(double x, double y, double z, double speed) {
        Path p = m_26524_(x, y, z, 1);
        return p != null && m_26536_(p, speed);
    }
 public boolean m_5624_(Entity target, double speed) {
        Path p = m_26524_(target.m_20185_(), target.m_20186_(), target.m_20189_(), 1);
        return p != null && m_26536_(p, speed);
    }
 public boolean m_26536_(Path path, double speed) {
        if (path == null || path.m_77398_() == 0) { this.path = null; return false; }
        speedModifier = speed;
        if (path == this.path) return !m_26571_();
        this.path = path;
        lastProgressTick = tick;
        lastProgressPos = mob.m_20182_();
        return true;
    }
 public Path m_26570_() { return path; }
 public boolean m_26571_() { return path == null || path.m_77392_(); }
 public boolean m_26572_() { return !m_26571_(); }
 public void m_26573_() { path = null; }

    /** Advances past the nodes the mob has reached, steers to the next one, and gives up when stuck for 5 seconds. */
    public void tickStandIn() {
        tick++;
        if (m_26571_()) return;
        double reach = mob.m_20191_().f_82291_ - mob.m_20191_().f_82288_ > 0.75 ? (mob.m_20191_().f_82291_ - mob.m_20191_().f_82288_) / 2 : 0.5;
        while (!path.m_77392_()) {
            Node n = path.m_77375_(path.m_77399_());
            double hx = n.f_77271_ + 0.5 - mob.m_20185_(), hz = n.f_77273_ + 0.5 - mob.m_20189_();
            if (hx * hx + hz * hz > reach * reach || Math.abs(n.f_77272_ - mob.m_20186_()) >= 1.0) break;
            path.m_77374_();
        }
        if (path.m_77392_()) return;
        if (tick - lastProgressTick >= 100) {
            if (mob.m_20182_().m_82557_(lastProgressPos) < 1.5 * 1.5) { m_26573_(); return; }
            lastProgressTick = tick;
            lastProgressPos = mob.m_20182_();
        }
        Node n = path.m_77375_(path.m_77399_());
        mob.m_21566_().m_6849_(n.f_77271_ + 0.5, n.f_77272_, n.f_77273_ + 0.5, speedModifier);
    }
}
