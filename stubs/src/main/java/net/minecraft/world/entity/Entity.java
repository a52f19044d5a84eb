// Stand-in for net.minecraft.world.entity.Entity (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity {
 public UUID m_20148_() { return null; }
 public int m_19879_() { return 0; }
 public EntityType<?> m_6095_() { return null; }
 public Component m_7755_() { return null; }
 public Component m_5446_() { return null; }
 public String m_6302_() { return null; }
 public Set<String> m_19880_() { return null; }
 public boolean m_20049_(String tag) { return false; }
 public boolean m_20137_(String tag) { return false; }
 public Level m_9236_() { return null; }
 public MinecraftServer m_20194_() { return null; }
 public RandomSource m_217043_() { return null; }
 public Vec3 m_20182_() { return null; }
 public double m_20185_() { return 0.0; }
 public double m_20186_() { return 0.0; }
 public double m_20189_() { return 0.0; }
 public BlockPos m_20183_() { return null; }
 public ChunkPos m_146902_() { return null; }
 public double m_20188_() { return 0.0; }
 public float m_20192_() { return 0f; }
 public Vec3 m_146892_() { return null; }
 public Vec3 m_20299_(float partialTicks) { return null; }
 public Vec3 m_20154_() { return null; }
 public Vec3 m_20184_() { return null; }
 public void m_20256_(Vec3 v) {}
 public void m_20334_(double x, double y, double z) {}
 public void m_6478_(MoverType type, Vec3 delta) {}
 public void m_6034_(double x, double y, double z) {}
 public void m_7678_(double x, double y, double z, float yRot, float xRot) {}
 public AABB m_20191_() { return null; }
 public float m_20206_() { return 0f; }
 public float m_20270_(Entity other) { return 0f; }
 public double m_20280_(Entity other) { return 0.0; }
 public double m_20238_(Vec3 pos) { return 0.0; }
 public float m_146908_() { return 0f; }
 public float m_146909_() { return 0f; }
 public void m_146922_(float yRot) {}
 public void m_146926_(float xRot) {}
 public void m_5616_(float yHeadRot) {}
 public void m_5618_(float yBodyRot) {}
 public boolean m_6084_() { return false; }
 public boolean m_213877_() { return false; }
 public void m_146870_() {}
 public void m_142687_(Entity.RemovalReason reason) {}
 public void m_6074_() {}
 public boolean m_6469_(DamageSource source, float amount) { return false; }
 public DamageSources m_269291_() { return null; }
 public boolean m_20096_() { return false; }
 public boolean m_20069_() { return false; }
 public boolean m_20072_() { return false; }
 public boolean m_6069_() { return false; }
 public void m_20282_(boolean swimming) {}
 public boolean m_20142_() { return false; }
 public void m_6858_(boolean sprinting) {}
 public Pose m_20089_() { return null; }
 public void m_20124_(Pose pose) {}
 public void m_6210_() {}
 public boolean m_20159_() { return false; }
 public boolean m_6072_() { return false; }
 public void m_20225_(boolean silent) {}
 public void m_20242_(boolean noGravity) {}
 public void m_20331_(boolean invulnerable) {}
 public void m_6842_(boolean invisible) {}
 public boolean m_20310_(int level) { return false; }
 public void m_213846_(Component msg) {}
    public int f_19797_;
    public float f_19789_;
    public double f_19791_;
    public boolean f_19812_;
    public float f_19859_;
    public boolean f_19862_;
 public CompoundTag getPersistentData() { return null; }
 public boolean isAddedToWorld() { return false; }
 public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return null; }
 public <T> LazyOptional<T> getCapability(Capability<T> cap) { return null; }
 public UUID getUUID() { return null; }
 public boolean isAlive() { return false; }
 public Level level() { return null; }
 public Component getName() { return null; }
 public String getScoreboardName() { return null; }
 public AABB getBoundingBox() { return null; }
    public enum RemovalReason {
        DISCARDED;
    }
}
