// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Blocks {
    public static Block f_50016_;
    public static Block f_50069_;
    public static Block f_50132_;
    public static Block f_50155_;
    public static Block f_50222_;
    public static Block f_50274_;
    public static Block f_50375_;
    public static Block f_50440_;
    public static Block f_50493_;
    public static Block f_50721_;
}
