// Stand-in for net.minecraft.world.entity.LivingEntity (Minecraft/Forge/mod API, not the real one): called members only.
// Health and damage through Forge's LivingHurtEvent/LivingDeathEvent, attributes, effects, equipment, and walking
// physics (input vector, ground friction, gravity, jumping, ladders).
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private DamageSource lastDamageSource;
    private float lastHurt, speed;
    private boolean dead;
    private ItemStack useItem = ItemStack.f_41583_;
    protected boolean jumping;
    private int noJumpDelay;
    public float f_20900_, f_20902_; // xxa (strafe), zza (forward) input
    public float f_20885_; // yHeadRot
 public float f_20883_;
 public int f_20916_;
 public int f_20919_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = m_21233_();
    }

 public float m_21223_() { return health; }
 public float m_21233_() { return (float) m_21051_(Attributes.f_22276_).m_22135_(); }
 public void m_21153_(float health) {
        this.health = Math.max(0, Math.min(health, m_21233_()));
        if (this.health > 0) { dead = false; f_20919_ = 0; }
    }
 public boolean m_21224_() { return health <= 0; }
 public boolean m_6084_() { return !m_213877_() && health > 0; }
 public LivingEntity m_21188_() { return lastHurtByMob; }
 public int m_21213_() { return lastHurtByMobTimestamp; }
 public void m_6703_(LivingEntity attacker) { lastHurtByMob = attacker; lastHurtByMobTimestamp = f_19797_; }
 public DamageSource m_21225_() { return lastDamageSource; }
    /** canAttack: the target is alive, not invulnerable, and not a creative or spectating player. */
 public boolean m_6779_(LivingEntity target) {
        return target.m_6084_() && !target.m_20147_() && !(target instanceof Player p && (p.m_7500_() || p.m_5833_()));
    }
    /** hasLineOfSight: no block collision shape between the two eye positions (within 128 blocks). */
 public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_() || other.m_146892_().m_82557_(m_146892_()) > 128 * 128) return false;
        return m_9236_().m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this)).m_6662_() == HitResult.Type.MISS;
    }

    // ---- damage ----
    /** hurt: LivingHurtEvent (may change the amount; cancelled = no damage), then health; at 0 the entity dies. */
    @Override public boolean m_6469_(DamageSource source, float amount) {
        if (m_6673_(source) || m_21224_()) return false;
        if (invulnerableTime > 10) { // still in the cooldown of the last hit: only the part above that hit counts
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            f_20916_ = 10;
        }
        lastDamageSource = source;
        if (source.m_7639_() instanceof LivingEntity attacker) m_6703_(attacker);
        if (m_21224_()) m_6667_(source);
        return true;
    }
    /** LivingHurtEvent comes before armor, as in vanilla; armor then reduces what the event left. */
    protected void actuallyHurt(DamageSource source, float amount) {
        LivingHurtEvent event = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getAmount() <= 0) return;
        float dealt = source.m_269533_(DamageTypeTags.f_268490_) ? event.getAmount()
                : CombatRules.m_19272_(event.getAmount(), m_21230_(), (float) m_21133_(Attributes.f_22285_));
        m_21153_(health - dealt);
    }
    /** die: LivingDeathEvent; cancelled = the entity stays with the health it has then. */
    public void m_6667_(DamageSource source) {
        if (dead || m_213877_()) return;
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
    }
    @Override public void m_6074_() { m_6469_(m_269291_().m_287172_(), Float.MAX_VALUE); }

    // ---- items ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); } // getItemBySlot
 public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
 public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
 public void m_8061_(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack); }
 public boolean m_6117_() { return !useItem.m_41619_(); }
 public void m_5810_() { useItem = ItemStack.f_41583_; }
 public void m_6672_(InteractionHand hand) { useItem = hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_(); }
    /** getArmorValue: the ARMOR attribute plus the armor of the worn items. */
    public int m_21230_() {
        double armor = m_21051_(Attributes.f_22284_).m_22135_();
        for (Map.Entry<EquipmentSlot, ItemStack> e : equipment.entrySet()) if (e.getKey() != EquipmentSlot.MAINHAND && e.getKey() != EquipmentSlot.OFFHAND) armor += e.getValue().m_41720_().armorStandIn;
        return (int) Math.floor(armor);
    }

    // ---- attributes & effects ----
    /** getAttribute: the entity's instance, starting at the type's default value. */
 public AttributeInstance m_21051_(Attribute attr) {
        return attributes.computeIfAbsent(attr, a -> new AttributeInstance(a, m_6095_().defaultAttributeStandIn(a)));
    }
 public double m_21133_(Attribute attr) { return m_21051_(attr).m_22135_(); } // getAttributeValue
 public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.put(effect.m_19544_(), effect);
        if (old != null) old.applyStandIn(this, false);
        effect.applyStandIn(this, true);
        return true;
    }
    public boolean m_142038_() { return m_21023_(net.minecraft.world.effect.MobEffects.GLOWING); } // isCurrentlyGlowing
    public boolean m_21023_(MobEffect effect) { return effects.containsKey(effect); } // hasEffect
 public float m_6113_() { return speed; }
 public void m_7910_(float speed) { this.speed = speed; }
    public void m_6862_(boolean jumping) { this.jumping = jumping; } // setJumping

 public void m_5616_(float yHeadRot) { f_20885_ = yHeadRot; }
 public float m_6080_() { return f_20885_; }
 public void m_5618_(float yBodyRot) { f_20883_ = yBodyRot; }
    @Override protected float maxUpStepStandIn() {
        double add = ForgeMod.STEP_HEIGHT_ADDITION != null && ForgeMod.STEP_HEIGHT_ADDITION.isPresent() ? m_21051_(ForgeMod.STEP_HEIGHT_ADDITION.get()).m_22135_() : 0;
        return (float) Math.max(0, 0.6 + add);
    }

    // ---- ticking ----
    /** tick(): LivingTickEvent (cancelled = no tick), effects, death animation, then AI and movement. */
    @Override public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        baseTickStandIn();
        if (f_20916_ > 0) f_20916_--;
        // As vanilla's baseTick: the last attacker is forgotten when it dies or 100 ticks after the hit.
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) m_6703_(null);
        effects.values().removeIf(e -> {
            boolean over = !e.tickStandIn();
            if (over) e.applyStandIn(this, false);
            return over;
        });
        if (m_21224_() && ++f_20919_ >= 20 && !(this instanceof Player)) m_142687_(RemovalReason.KILLED);
        if (m_213877_()) return;
        if (noJumpDelay > 0) noJumpDelay--;
        if (m_21224_()) { jumping = false; f_20900_ = f_20902_ = 0; }
        else if (!aiStepStandIn()) return;
        if (jumping && m_20096_() && noJumpDelay == 0) {
            m_20334_(m_20184_().f_82479_, 0.42, m_20184_().f_82481_);
            noJumpDelay = 10;
        }
        travelStandIn(f_20900_, f_20902_);
    }
    /** The entity's own decisions for this tick; false = it does not move at all (no AI). */
    protected boolean aiStepStandIn() { return true; }

    /** travel: input accelerates along the body yaw, then move, gravity and friction (ground 0.546, air 0.91). */
    protected void travelStandIn(float strafe, float forward) {
        boolean ground = m_20096_();
        float accel = ground ? (this instanceof Mob ? speed : (float) m_21051_(Attributes.f_22279_).m_22135_()) : 0.02F;
        double len = strafe * strafe + forward * forward;
        Vec3 v = m_20184_();
        if (len > 1e-7) {
            double scale = accel / Math.max(1, Math.sqrt(len));
            double s = Math.sin(Math.toRadians(m_146908_())), c = Math.cos(Math.toRadians(m_146908_()));
            v = v.m_82520_((strafe * c - forward * s) * scale, 0, (forward * c + strafe * s) * scale);
        }
        boolean ladder = m_9236_().m_8055_(m_20183_()).m_60734_() instanceof LadderBlock;
        if (ladder) v = new Vec3(v.f_82479_, Math.max(v.f_82480_, -0.15), v.f_82481_);
        m_20256_(v);
        m_6478_(MoverType.SELF, v);
        v = m_20184_();
        if (ladder && f_19862_) v = new Vec3(v.f_82479_, 0.2, v.f_82481_);
        double friction = ground ? 0.546 : 0.91;
        m_20334_(v.f_82479_ * friction, (v.f_82480_ - (m_20068_() ? 0 : 0.08)) * 0.98, v.f_82481_ * friction);
    }

 public LivingEntity getLastHurtByMob() { return m_21188_(); }
 public ItemStack getMainHandItem() { return m_21205_(); }
 public ItemStack getOffhandItem() { return m_21206_(); }
 public boolean addEffect(MobEffectInstance effect) { return m_7292_(effect); }
}
