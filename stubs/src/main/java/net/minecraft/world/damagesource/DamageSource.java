// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;

public class DamageSource {
 public Entity m_7639_() { return null; }
 public Entity m_7640_() { return null; }
 public String m_19385_() { return null; }
}
