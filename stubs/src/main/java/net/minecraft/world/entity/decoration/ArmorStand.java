// Stand-in for net.minecraft.world.entity.decoration.ArmorStand (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArmorStand extends net.minecraft.world.entity.LivingEntity {
 public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
}
