package com.weldalin.apexcore.cortex.strongpoint;

import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

/** Maps a mob's held item to a ranged capability hint; never mutates weapons or ammo. */
public final class RangedCapabilityResolverV1 {
    /**
     * Shot estimate reported whenever ammo is not counted.
     */
    public static final int UNBOUNDED = Integer.MAX_VALUE;
    private RangedCapabilityResolverV1() {}

    public enum AmmoBand { NONE, LOW, READY }
    public record Capability(boolean hasRangedWeapon, boolean canFire, AmmoBand ammoBand,
                             int estimatedShots, String adapter) {
        public static Capability none() {
            return new Capability(false, false, AmmoBand.NONE, 0, "none");
        }
        /**
         * Requires a weapon, the ability to fire and the READY band. none() fails all three.
         */
        public boolean ready() { return hasRangedWeapon && canFire && ammoBand == AmmoBand.READY; }
    }

    public static Capability resolve(LivingEntity entity) {
        if (!(entity instanceof Mob mob) || !mob.m_6084_()) return Capability.none();
        ItemStack held = mob.m_21205_();
        // Any ProjectileWeaponItem qualifies, not only bows and crossbows.
        boolean vanillaWeapon = held.m_41720_() instanceof BowItem || held.m_41720_() instanceof CrossbowItem ||
                held.m_41720_() instanceof ProjectileWeaponItem;
        ResourceLocation key = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_());
        // Counts as a gun if the registry namespace is tacz, the path contains gun not followed by
        // a letter, or the lowercased m_41778_ text does likewise. A null key skips all three checks.
        boolean taczWeapon = key != null && ("tacz".equals(key.m_135827_()) ||
                key.m_135815_().matches(".*gun(?![a-z]).*") ||
                held.m_41778_().toLowerCase(Locale.ROOT).matches(".*gun(?![a-z]).*"));
        // Mobs implementing RangedAttackMob count as ranged even when holding no weapon.
        boolean rangedMob = mob instanceof RangedAttackMob;
        if (!vanillaWeapon && !taczWeapon && !rangedMob) return Capability.none();
        // Ammo is not observable from the held stack, so a valid ranged loadout is treated as ready.
        return new Capability(true, true, AmmoBand.READY, UNBOUNDED, taczWeapon ? "tacz_mob" : "vanilla_mob");
    }
}
