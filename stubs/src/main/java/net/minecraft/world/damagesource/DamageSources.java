// Stand-in for net.minecraft.world.damagesource.DamageSources (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public class DamageSources {
    private final DamageSource genericKill = new DamageSource("genericKill", null, null);

 public DamageSource m_287172_() { return genericKill; }
    public DamageSource m_269333_(LivingEntity mob) { return new DamageSource("mob", mob, mob); } // mobAttack
    public DamageSource m_269418_(Entity arrow, Entity owner) { return new DamageSource("arrow", owner, arrow); } // arrow
}
