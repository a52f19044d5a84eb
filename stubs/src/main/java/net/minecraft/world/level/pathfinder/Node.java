// Stand-in for net.minecraft.world.level.pathfinder.Node (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.pathfinder;

public class Node {
 public final int f_77271_;
 public final int f_77272_;
 public final int f_77273_;

    public Node(int x, int y, int z) { f_77271_ = x; f_77272_ = y; f_77273_ = z; }
    @Override public boolean equals(Object o) { return o instanceof Node n && n.f_77271_ == f_77271_ && n.f_77272_ == f_77272_ && n.f_77273_ == f_77273_; }
    /**
     * Unlike the game's bit-packed node hash, this mixes x, y, z by 31.
     */
    @Override public int hashCode() { return (f_77271_ * 31 + f_77272_) * 31 + f_77273_; }
    @Override public String toString() { return "Node{x=" + f_77271_ + ", y=" + f_77272_ + ", z=" + f_77273_ + "}"; }
}
