// Stand-in for net.minecraft.world.scores.Objective (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Objective {
}
