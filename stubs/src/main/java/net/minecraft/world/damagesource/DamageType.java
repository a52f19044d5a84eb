// Stand-in for net.minecraft.world.damagesource.DamageType (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

/** Only named as the element type of damage type tags. */
public class DamageType {
}
