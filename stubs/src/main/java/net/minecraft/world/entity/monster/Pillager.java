// Stand-in for net.minecraft.world.entity.monster.Pillager (Minecraft/Forge/mod API, not the real one): called members only.
// Vanilla-like goals: targets players (seen) and villagers, keeps in range and shoots; a shot hits when in sight.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Pillager extends Monster implements RangedAttackMob {
    public Pillager(EntityType<? extends Pillager> type, Level level) { super(type, level); }

    @Override protected void m_8099_() {
        f_21345_.m_25352_(3, new RangedAttackGoal(this, 1.0, 20, 8.0F));
        f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 15.0F));
        f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
        f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Villager.class, 10, false, false, null));
    }
    /** finalizeSpawn: armed with a crossbow, as vanilla equips it. */
    @Override public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) {
        m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
        return super.m_6518_(level, difficulty, reason, data, tag);
    }
    /** performRangedAttack: there are no arrow entities here, so a shot at a target in sight hits at once. */
    @Override public void m_6504_(LivingEntity target, float power) {
        if (m_142582_(target)) target.m_6469_(m_269291_().m_269418_(this, this), (float) m_21051_(Attributes.f_22281_).m_22135_() * power);
    }
}
