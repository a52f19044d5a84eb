// Stand-in for net.minecraft.world.entity.PathfinderMob (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) { super(type, level); }
}
