// Stand-in for net.minecraft.world.level.block.LadderBlock (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

public class LadderBlock extends Block {
    public static DirectionProperty f_54337_;
}
