// Stand-in for net.minecraft.world.level.pathfinder.Path (Minecraft/Forge/mod API, not the real one): called members only.
// The nodes to walk, the index of the next one, and whether the end reaches the target.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int next;

    public Path(List<Node> nodes, BlockPos target, boolean reached) { this.nodes = List.copyOf(nodes); this.target = target; this.reached = reached; }
 public Node m_77375_(int i) { return nodes.get(i); }
 public Node m_77395_() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
 public int m_77398_() { return nodes.size(); }
 public boolean m_77403_() { return reached; }
    public int m_77399_() { return next; } // getNextNodeIndex
    public void m_77374_() { next++; } // advance
    public boolean m_77392_() { return next >= nodes.size(); } // isDone
    public BlockPos m_77406_() { return target; } // getTarget
}
