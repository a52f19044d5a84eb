// Stand-in for net.minecraft.world.damagesource.CombatRules (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

public class CombatRules {
    /** getDamageAfterAbsorb: armor takes 4 % a point, less against big hits, never under a fifth of it or over 20 points. */
    public static float m_19272_(float damage, float armor, float toughness) {
        float points = Math.max(armor * 0.2F, Math.min(20.0F, armor - damage / (2.0F + toughness / 4.0F)));
        return damage * (1.0F - points / 25.0F);
    }
}
