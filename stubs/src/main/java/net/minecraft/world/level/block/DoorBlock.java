// Stand-in for net.minecraft.world.level.block.DoorBlock (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class DoorBlock extends Block {
    public static DirectionProperty f_52726_;
    public static EnumProperty<DoubleBlockHalf> f_52730_;
}
