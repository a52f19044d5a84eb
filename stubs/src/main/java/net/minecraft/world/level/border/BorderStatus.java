// Stand-in for net.minecraft.world.level.border.BorderStatus (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.border;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum BorderStatus {
    SHRINKING;
}
