// Stand-in for net.minecraft.world.entity.monster.RangedAttackMob (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

public interface RangedAttackMob {
    void m_6504_(LivingEntity target, float power); // performRangedAttack
}
