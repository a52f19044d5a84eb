// Stand-in for net.minecraft.world.entity.Entity (Minecraft/Forge/mod API, not the real one): called members only.
// Position, motion, rotation, box, flags, tags and persistent data; move() collides with the level's block boxes.
package net.minecraft.world.entity;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.FluidTags;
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
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final EntityType<?> type;
    protected Level level;
    private final int id = NEXT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    private Vec3 position = new Vec3(0, 0, 0), deltaMovement = new Vec3(0, 0, 0);
    private AABB bb;
    private float yRot, xRot;
    private boolean onGround;
    private RemovalReason removalReason;
    private boolean addedToWorld, swimming, sprinting, silent, noGravity, invulnerable, invisible;
    private Pose pose = Pose.STANDING;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    protected int invulnerableTime;
    public double xo, yo, zo;
    public float xRotO;
    public boolean f_19863_; // verticalCollision
 public int f_19797_;
 public float f_19789_;
 public double f_19791_;
 public boolean f_19812_;
 public float f_19859_;
 public boolean f_19862_;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_6034_(0, 0, 0);
    }

 public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID (a loaded entity keeps its saved UUID)
 public int m_19879_() { return id; }
 public EntityType<?> m_6095_() { return type; }
 public Component m_7755_() { return Component.m_237113_(type.nameStandIn()); }
 public Component m_5446_() { return m_7755_(); }
    /** The scoreboard holder name: a player's name, else the UUID. */
 public String m_6302_() { return uuid.toString(); }
 public Set<String> m_19880_() { return tags; }
 public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); }
 public boolean m_20137_(String tag) { return tags.remove(tag); }
 public Level m_9236_() { return level; }
 public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); }
 public RandomSource m_217043_() { return random; }

    // ---- position & motion ----
 public Vec3 m_20182_() { return position; }
 public double m_20185_() { return position.f_82479_; }
 public double m_20186_() { return position.f_82480_; }
 public double m_20189_() { return position.f_82481_; }
 public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
 public ChunkPos m_146902_() { return new ChunkPos((int) Math.floor(position.f_82479_) >> 4, (int) Math.floor(position.f_82481_) >> 4); }
 public double m_20188_() { return position.f_82480_ + m_20192_(); }
 public float m_20192_() { return type.eyeHeightStandIn(this); }
 public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); }
 public Vec3 m_20299_(float partialTicks) {
        return new Vec3(xo + (m_20185_() - xo) * partialTicks, yo + (m_20186_() - yo) * partialTicks + m_20192_(), zo + (m_20189_() - zo) * partialTicks);
    }
    /** getLookAngle: the unit vector of xRot/yRot (yaw 0 = +z, pitch positive = down). */
 public Vec3 m_20154_() {
        double p = Math.toRadians(xRot), y = Math.toRadians(-yRot);
        return new Vec3(Math.sin(y) * Math.cos(p), -Math.sin(p), Math.cos(y) * Math.cos(p));
    }
 public Vec3 m_20184_() { return deltaMovement; }
 public void m_20256_(Vec3 v) { deltaMovement = v; }
 public void m_20334_(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
 public void m_6034_(double x, double y, double z) {
        position = new Vec3(x, y, z);
        float w = type.widthStandIn(this) / 2, h = type.heightStandIn(this);
        bb = new AABB(x - w, y, z - w, x + w, y + h, z + w);
    }
 public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        xo = x; yo = f_19791_ = y; zo = z;
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot; xRotO = xRot;
    }
 public AABB m_20191_() { return bb; }
 public float m_20206_() { return type.heightStandIn(this); }
 public float m_20270_(Entity other) { return (float) Math.sqrt(m_20280_(other)); }
 public double m_20280_(Entity other) { return m_20238_(other.position); }
 public double m_20238_(Vec3 pos) { return position.m_82557_(pos); }
 public float m_146908_() { return yRot; }
 public float m_146909_() { return xRot; }
 /**
  * The game stores any finite yaw as given; this stub reduces it modulo 360, and the pitch setter
  * below also clamps to [-90, 90], which the game's setter does not.
  */
 public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot % 360.0F; }
 public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = Math.max(-90, Math.min(90, xRot % 360.0F)); }
 public void m_5616_(float yHeadRot) {}
    public float m_6080_() { return 0; } // getYHeadRot()
 public void m_5618_(float yBodyRot) {}

    /** move: the delta, cut where the box would enter a block (y first, then x and z), stepping up small ledges. */
 public void m_6478_(MoverType type, Vec3 delta) {
        double dx = delta.f_82479_, dy = delta.f_82480_, dz = delta.f_82481_;
        List<AABB> blocks = level.blockBoxesStandIn(expand(bb, dx, dy, dz));
        double[] m = collide(bb, blocks, dx, dy, dz);
        float step = maxUpStepStandIn();
        if (step > 0 && (m[0] != dx || m[2] != dz) && (onGround || dy < 0 && m[1] != dy)) {
            List<AABB> area = level.blockBoxesStandIn(expand(bb, dx, step, dz));
            double up = clip(bb, area, 1, step);
            AABB b = bb.move(0, up, 0);
            double hx = clip(b, area, 0, dx);
            b = b.move(hx, 0, 0);
            double hz = clip(b, area, 2, dz);
            double down = clip(b.move(0, 0, hz), area, 1, -up);
            if (hx * hx + hz * hz > m[0] * m[0] + m[2] * m[2]) m = new double[]{hx, up + down, hz};
        }
        m_6034_(m_20185_() + m[0], m_20186_() + m[1], m_20189_() + m[2]);
        f_19862_ = Math.abs(m[0] - dx) > 1e-7 || Math.abs(m[2] - dz) > 1e-7;
        f_19863_ = m[1] != dy;
        onGround = f_19863_ && dy < 0;
        if (onGround) f_19789_ = 0;
        else if (m[1] < 0) f_19789_ -= (float) m[1];
        deltaMovement = new Vec3(m[0] != dx ? 0 : deltaMovement.f_82479_, f_19863_ ? 0 : deltaMovement.f_82480_, m[2] != dz ? 0 : deltaMovement.f_82481_);
    }
    private static AABB expand(AABB b, double dx, double dy, double dz) {
        return new AABB(b.f_82288_ + Math.min(dx, 0), b.f_82289_ + Math.min(dy, 0), b.f_82290_ + Math.min(dz, 0),
                b.f_82291_ + Math.max(dx, 0), b.f_82292_ + Math.max(dy, 0), b.f_82293_ + Math.max(dz, 0));
    }
    /**
     * After y, the game clips the larger of the x and z moves first; this stub always clips x
     * before z, so corner hits can differ.
     */
    private static double[] collide(AABB box, List<AABB> blocks, double dx, double dy, double dz) {
        dy = clip(box, blocks, 1, dy);
        box = box.move(0, dy, 0);
        dx = clip(box, blocks, 0, dx);
        box = box.move(dx, 0, 0);
        dz = clip(box, blocks, 2, dz);
        return new double[]{dx, dy, dz};
    }
    /** The part of d (along axis 0=x, 1=y, 2=z) the box can move before touching a block box. */
    private static double clip(AABB box, List<AABB> blocks, int axis, double d) {
        for (AABB b : blocks) {
            if (d == 0) return 0;
            boolean overlap = (axis == 0 || (b.f_82288_ < box.f_82291_ - 1e-7 && b.f_82291_ > box.f_82288_ + 1e-7))
                    && (axis == 1 || (b.f_82289_ < box.f_82292_ - 1e-7 && b.f_82292_ > box.f_82289_ + 1e-7))
                    && (axis == 2 || (b.f_82290_ < box.f_82293_ - 1e-7 && b.f_82293_ > box.f_82290_ + 1e-7));
            if (!overlap) continue;
            double bMin = axis == 0 ? b.f_82288_ : axis == 1 ? b.f_82289_ : b.f_82290_, bMax = axis == 0 ? b.f_82291_ : axis == 1 ? b.f_82292_ : b.f_82293_;
            double min = axis == 0 ? box.f_82288_ : axis == 1 ? box.f_82289_ : box.f_82290_, max = axis == 0 ? box.f_82291_ : axis == 1 ? box.f_82292_ : box.f_82293_;
            if (d > 0 && bMin >= max - 1e-7) d = Math.min(d, bMin - max);
            else if (d < 0 && bMax <= min + 1e-7) d = Math.max(d, bMax - min);
        }
        return Math.abs(d) < 1e-7 ? 0 : d;
    }
    protected float maxUpStepStandIn() { return 0; }

    // ---- ticking ----
    /** The level's per-tick call: remembers the old position, then tick(). */
    public void tickStandIn() {
        xo = m_20185_(); yo = f_19791_ = m_20186_(); zo = m_20189_();
        f_19859_ = yRot; xRotO = xRot;
        m_8119_();
        if (!m_213877_()) level.loadChunkStandIn(m_146902_().f_45578_, m_146902_().f_45579_);
    }
    /** tick(): a plain entity falls and drifts with its motion. */
    public void m_8119_() {
        baseTickStandIn();
        // The game's base tick() runs only baseTick; the gravity, move and friction here are this
        // stub's own.
        if (!noGravity) deltaMovement = deltaMovement.m_82520_(0, -0.04, 0);
        m_6478_(MoverType.SELF, deltaMovement);
        deltaMovement = deltaMovement.m_82490_(0.98);
        if (onGround) deltaMovement = deltaMovement.m_82542_(0.7, 1, 0.7);
    }
    protected void baseTickStandIn() {
        f_19797_++;
        if (invulnerableTime > 0) invulnerableTime--;
    }

    // ---- state ----
 public boolean m_6084_() { return !m_213877_(); }
 public boolean m_213877_() { return removalReason != null; }
 public void m_146870_() { m_142687_(RemovalReason.DISCARDED); }
    /** remove: marks the entity removed and takes it out of its level (EntityLeaveLevelEvent). */
 public void m_142687_(Entity.RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntityStandIn(this);
    }
 public void m_6074_() { m_142687_(RemovalReason.KILLED); }
    /** hurt: a plain entity takes no damage. */
 public boolean m_6469_(DamageSource source, float amount) { return false; }
 public DamageSources m_269291_() { return level.m_269111_(); }
    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        // The game also lets through any source in the bypasses-invulnerability tag and creative
        // players; here only the genericKill id ignores the flag.
        return invulnerable && !"genericKill".equals(source.m_19385_()) || m_213877_();
    }
 public boolean m_20096_() { return onGround; }
 /**
  * The game reads a flag refreshed each tick from fluids touching the whole box; this stub tests
  * only the fluid in the feet's block.
  */
 public boolean m_20069_() { return level.m_6425_(m_20183_()).m_205070_(FluidTags.f_13131_); }
 /**
  * The game also counts rain and bubble columns here; this stub counts only water.
  */
 public boolean m_20072_() { return m_20069_(); }
 public boolean m_6069_() { return swimming; }
 public void m_20282_(boolean swimming) { this.swimming = swimming; }
 public boolean m_20142_() { return sprinting; }
 public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
 public Pose m_20089_() { return pose; }
 public void m_20124_(Pose pose) { this.pose = pose; }
    /** refreshDimensions: the box again from the type's size for the current pose. */
 public void m_6210_() { m_6034_(m_20185_(), m_20186_(), m_20189_()); }
 /**
  * Always false: this stub has no vehicles, while the game checks for one.
  */
 public boolean m_20159_() { return false; }
 public boolean m_6072_() { return true; }
 public void m_20225_(boolean silent) { this.silent = silent; }
    public boolean m_20067_() { return silent; } // isSilent
 public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }
    public boolean m_20068_() { return noGravity; } // isNoGravity
 public void m_20331_(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean m_20147_() { return invulnerable; } // isInvulnerable
 public void m_6842_(boolean invisible) { this.invisible = invisible; }
    public boolean m_20145_() { return invisible; } // isInvisible
 /**
  * The base entity in the game has no permissions at any level; this stub grants levels 0 and
  * below.
  */
 public boolean m_20310_(int level) { return level <= 0; }
 public void m_213846_(Component msg) {}

 public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
 public boolean isAddedToWorld() { return addedToWorld; }
    /** Called by Level.addFreshEntity once the entity is in the level. */
    public void onAddedStandIn(Level level) { this.level = level; addedToWorld = true; }
 /**
  * Forge's provider returns attached capabilities; this stub never has any, so every lookup is
  * empty.
  */
 public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
 public <T> LazyOptional<T> getCapability(Capability<T> cap) { return LazyOptional.empty(); }


 public UUID getUUID() { return m_20148_(); }
 public boolean isAlive() { return m_6084_(); }
 public Level level() { return m_9236_(); }
 public Component getName() { return m_7755_(); }
 public String getScoreboardName() { return m_6302_(); }
 public AABB getBoundingBox() { return m_20191_(); }
    @Override public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + String.format(Locale.ROOT, "%.2f, y=%.2f, z=%.2f", m_20185_(), m_20186_(), m_20189_()) + "]";
    }
    public enum RemovalReason {
        KILLED, DISCARDED;
    }
}
