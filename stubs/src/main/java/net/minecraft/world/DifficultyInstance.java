// Stand-in for net.minecraft.world.DifficultyInstance (Minecraft/Forge/mod API, not the real one): called members only.
// Only passed on to Mob.finalizeSpawn; nothing reads it.
package net.minecraft.world;

public class DifficultyInstance {
}
