// Stand-in for net.minecraft.world.entity.Mob (Minecraft/Forge/mod API, not the real one): called members only.
// Each tick (unless NoAI): sensing, target selector, goal selector, navigation, move/look/jump controls.
package net.minecraft.world.entity;

import java.util.*;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

public abstract class Mob extends LivingEntity {
 public final GoalSelector f_21345_ = new GoalSelector();
 public final GoalSelector f_21346_ = new GoalSelector();
    protected final LookControl lookControl = new LookControl(this);
    protected final MoveControl moveControl = new MoveControl(this);
    protected final JumpControl jumpControl = new JumpControl(this);
    protected final PathNavigation navigation;
    private final Sensing sensing = new Sensing(this);
    private final float[] dropChances = new float[EquipmentSlot.values().length];
    private LivingEntity target;
    private boolean noAi, persistenceRequired, aggressive;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        navigation = new PathNavigation(this, level) {};
        Arrays.fill(dropChances, 0.085F);
        if (level != null && !level.m_5776_()) m_8099_();
    }
    /** registerGoals: the vanilla goals of the mob type. */
    protected void m_8099_() {}

 public LivingEntity m_5448_() { return target; }
    /** setTarget: posts LivingChangeTargetEvent; a cancelled change keeps the old target. */
 public void m_6710_(LivingEntity target) {
        LivingChangeTargetEvent event = new LivingChangeTargetEvent(this, target);
        if (!MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }
 public PathNavigation m_21573_() { return navigation; }
 public LookControl m_21563_() { return lookControl; }
 public MoveControl m_21566_() { return moveControl; }
 public JumpControl m_21569_() { return jumpControl; }
    public Sensing m_21574_() { return sensing; } // getSensing()
 public boolean m_21525_() { return noAi; }
 public void m_21557_(boolean noAi) { this.noAi = noAi; }
 public void m_21530_() { persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; } // isPersistenceRequired
 public boolean m_5912_() { return aggressive; }
 public void m_21561_(boolean aggressive) { this.aggressive = aggressive; }
 public void m_21409_(EquipmentSlot slot, float chance) { dropChances[slot.ordinal()] = chance; }
 /**
  * This stub only hands back the given data. Vanilla finalizeSpawn also adds a random follow-range
  * spawn bonus and may make the mob left-handed.
  */
 public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag tag) { return data; }
    /** doHurtTarget: hits the target for the ATTACK_DAMAGE attribute as a mob attack. */
    public boolean m_7327_(Entity target) {
        // This is the bare damage hit only. Vanilla also adds enchantment damage and knockback,
        // applies fire aspect and records the target as last hurt.
        return target.m_6469_(m_269291_().m_269333_(this), (float) m_21051_(Attributes.f_22281_).m_22135_());
    }

    @Override protected boolean aiStepStandIn() {
        if (noAi) return false;
        sensing.tickStandIn();
        // As vanilla: a full selector update every other tick, in between only goals that need every tick.
        if ((f_19797_ + m_19879_()) % 2 != 0 && f_19797_ > 1) {
            f_21346_.tickRunningGoalsStandIn(false);
            f_21345_.tickRunningGoalsStandIn(false);
        } else {
            f_21346_.tickStandIn();
            f_21345_.tickStandIn();
        }
        navigation.tickStandIn();
        moveControl.tickStandIn();
        lookControl.tickStandIn();
        jumpControl.tickStandIn();
        m_5618_(m_146908_());
        return true;
    }
}
