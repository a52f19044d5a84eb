// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.ItemStack;

public abstract class LivingEntity extends Entity {
 public float m_21223_() { return 0f; }
 public float m_21233_() { return 0f; }
 public void m_21153_(float health) {}
 public boolean m_21224_() { return false; }
 public LivingEntity m_21188_() { return null; }
 public int m_21213_() { return 0; }
 public void m_6703_(LivingEntity attacker) {}
 public DamageSource m_21225_() { return null; }
 public boolean m_6779_(LivingEntity target) { return false; }
 public boolean m_142582_(Entity other) { return false; }
 public ItemStack m_21205_() { return null; }
 public ItemStack m_21206_() { return null; }
 public void m_8061_(EquipmentSlot slot, ItemStack stack) {}
 public boolean m_6117_() { return false; }
 public void m_5810_() {}
 public void m_6672_(InteractionHand hand) {}
 public AttributeInstance m_21051_(Attribute attr) { return null; }
 public boolean m_7292_(MobEffectInstance effect) { return false; }
 public float m_6113_() { return 0f; }
 public void m_7910_(float speed) {}
    public float f_20883_;
    public int f_20916_;
    public int f_20919_;
 public LivingEntity getLastHurtByMob() { return null; }
 public ItemStack getMainHandItem() { return null; }
 public ItemStack getOffhandItem() { return null; }
 public boolean addEffect(MobEffectInstance effect) { return false; }
}
