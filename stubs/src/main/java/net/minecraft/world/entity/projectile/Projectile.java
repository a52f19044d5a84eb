// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.projectile;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
 public Entity m_19749_() { return null; }
 public void m_8119_() {}
}
