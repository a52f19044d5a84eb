// Stand-in for net.minecraft.world.level.storage.LevelResource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.storage;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class LevelResource {
    public static LevelResource f_78182_;
}
