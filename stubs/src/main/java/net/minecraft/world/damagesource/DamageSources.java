// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class DamageSources {
 public DamageSource m_287172_() { return null; }
}
