// Stand-in for net.minecraft.world.entity.player.Player (Minecraft/Forge/mod API, not the real one): called members only.
// Main hand = the selected hotbar slot; Forge's forced pose overrides the pose.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    private Pose forcedPose;
    private boolean creative, spectator;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        if (profile.getId() != null) this.uuid = profile.getId();
    }
 public boolean m_5833_() { return spectator; }
 public boolean m_7500_() { return creative; }
    /** The game mode: 0 survival, 1 creative, 3 spectator. */
    public void setGameModeStandIn(int mode) { creative = mode == 1; spectator = mode == 3; }
 public GameProfile m_36316_() { return profile; }
 public Inventory m_150109_() { return inventory; }
 public void m_5661_(Component msg, boolean actionBar) {}
 public String m_6302_() { return profile.getName(); }
 public Component m_7755_() { return Component.m_237113_(profile.getName()); }
    /** Forge: a pose that wins over the one the player would take (null = none). */
    public void setForcedPose(Pose pose) { forcedPose = pose; m_6210_(); }
 public Pose m_20089_() { return forcedPose != null ? forcedPose : super.m_20089_(); }
 public ItemStack m_6844_(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.m_36056_() : slot == EquipmentSlot.OFFHAND ? inventory.m_8020_(40) : super.m_6844_(slot);
    }
 public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) inventory.m_6836_(inventory.f_35977_, stack);
        else if (slot == EquipmentSlot.OFFHAND) inventory.m_6836_(40, stack);
        else super.m_8061_(slot, stack);
    }
    /** Players keep the chunks around them loaded. */
    @Override public void tickStandIn() {
        super.tickStandIn();
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) m_9236_().loadChunkStandIn(m_146902_().f_45578_ + dx, m_146902_().f_45579_ + dz);
    }
}
