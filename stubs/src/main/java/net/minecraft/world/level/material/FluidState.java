// Stand-in for net.minecraft.world.level.material.FluidState (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.material;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.tags.TagKey;

public class FluidState {
 public boolean m_76178_() { return false; }
 public boolean m_205070_(TagKey<Fluid> tag) { return false; }
}
