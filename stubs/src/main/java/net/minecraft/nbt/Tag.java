// Stand-in for net.minecraft.nbt.Tag (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.nbt;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface Tag {
}
