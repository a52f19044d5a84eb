// Stand-in for net.minecraft.util.RandomSource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface RandomSource {
 default int m_188503_(int bound) { return 0; }
 default double m_188500_() { return 0.0; }
 default float m_188501_() { return 0f; }
 default boolean m_188499_() { return false; }
}
