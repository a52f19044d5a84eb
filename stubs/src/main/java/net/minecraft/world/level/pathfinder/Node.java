// Stand-in for net.minecraft.world.level.pathfinder.Node (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.pathfinder;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Node {
    public int f_77271_;
    public int f_77272_;
    public int f_77273_;
}
