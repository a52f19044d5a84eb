// Stand-in for net.minecraft.world.entity.Mob (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Mob extends LivingEntity {
 public LivingEntity m_5448_() { return null; }
 public void m_6710_(LivingEntity target) {}
 public PathNavigation m_21573_() { return null; }
 public LookControl m_21563_() { return null; }
 public MoveControl m_21566_() { return null; }
 public JumpControl m_21569_() { return null; }
 public boolean m_21525_() { return false; }
 public void m_21557_(boolean noAi) {}
 public void m_21530_() {}
 public boolean m_5912_() { return false; }
 public void m_21561_(boolean aggressive) {}
 public void m_21409_(EquipmentSlot slot, float chance) {}
 public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return null; }
    public GoalSelector f_21345_;
    public GoalSelector f_21346_;
}
