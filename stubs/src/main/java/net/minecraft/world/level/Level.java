// Stand-in for net.minecraft.world.level.Level (Minecraft/Forge/mod API, not the real one): called members only.
// The world: a flat ground (stone up to y=59, dirt 60..62, grass at 63) plus a map of changed blocks, the entity lists,
// game time, world border, scoreboard and loaded chunks. A level made with `shareWith` (the client's) sees the same world.
package net.minecraft.world.level;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.*;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ChunkEvent;

public abstract class Level implements LevelAccessor, BlockGetter {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, ResourceLocation.parse("minecraft:overworld"));
    private static final int MIN_Y = -64, MAX_Y = 320;

    /** Everything a client level shares with the server level it mirrors. */
    private static final class Store {
        final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
        final Map<Long, Integer> columnTop = new ConcurrentHashMap<>();
        final List<Entity> entities = new CopyOnWriteArrayList<>();
        final Map<Integer, Entity> byId = new ConcurrentHashMap<>();
        final Map<UUID, Entity> byUuid = new ConcurrentHashMap<>();
        final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();
        final WorldBorder border = new WorldBorder();
        final Scoreboard scoreboard = new Scoreboard();
        volatile long gameTime;
    }

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Store store;
    private final DamageSources damageSources = new DamageSources();
    private final ChunkSource chunkSource = new ChunkSource(this) {};

    protected Level(ResourceKey<Level> dimension, boolean clientSide) { this(dimension, clientSide, null); }
    protected Level(ResourceKey<Level> dimension, boolean clientSide, Level shareWith) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.store = shareWith != null ? shareWith.store : new Store();
    }

 public long m_46467_() { return store.gameTime; }
 public ResourceKey<Level> m_46472_() { return dimension; }
 public boolean m_5776_() { return f_46443_; }
 public RandomSource m_213780_() { return f_46441_; }
    public DamageSources m_269111_() { return damageSources; } // damageSources()

    // ---- blocks ----
    private static BlockState ground(int y) {
        if (y < MIN_Y || y >= MAX_Y || y > 63) return Blocks.f_50016_.m_49966_();
        return (y == 63 ? Blocks.f_50440_ : y >= 60 ? Blocks.f_50493_ : Blocks.f_50069_).m_49966_();
    }
    private static long column(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }
    /** The blocks that differ from the flat ground, by BlockPos.asLong (what the server level saves). */
    public Map<Long, BlockState> changedBlocksStandIn() { return store.blocks; }
    /** A saved block put back as the level loads: a chunk load, not a change, so no block event. */
    public void restoreBlockStandIn(BlockPos pos, BlockState state) {
        store.blocks.put(pos.m_121878_(), state);
        if (!state.m_60795_()) store.columnTop.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        loadChunkStandIn(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public BlockState blockAtStandIn(int x, int y, int z) {
        BlockState s = store.blocks.get(BlockPos.asLong(x, y, z));
        // Outside the build height this gives plain air, where vanilla gives void air.
        return s != null ? s : ground(y);
    }
 public BlockState m_8055_(BlockPos pos) { return blockAtStandIn(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()); }
 public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }
    /** setBlock: false when outside the build height or nothing changed; `flags` (updates/neighbours) have no effect here. */
 public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        int x = pos.m_123341_(), y = pos.m_123342_(), z = pos.m_123343_();
        if (y < MIN_Y || y >= MAX_Y || blockAtStandIn(x, y, z).equals(state)) return false;
        long key = BlockPos.asLong(x, y, z);
        if (state.equals(ground(y))) store.blocks.remove(key);
        else store.blocks.put(key, state);
        if (!state.m_60795_()) store.columnTop.merge(column(x, z), y, Math::max);
        loadChunkStandIn(x >> 4, z >> 4);
        // Forge posts NeighborNotifyEvent on the server when a change notifies neighbours (setblock/fill do).
        if (!f_46443_) MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos.m_7949_(), state));
        return true;
    }
 /**
  * Always sets air and ignores isMoving; vanilla puts the block's fluid, such as water, in its
  * place and adds a flag for isMoving.
  */
 public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }
 public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }
    /** getHeight: the y above the highest block that blocks motion in the column. */
 public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored, every type counting blocks that block motion, and unlike
        // vanilla an unloaded chunk or a column past the world limit still gets its real height.
        for (int y = Math.max(63, store.columnTop.getOrDefault(column(x, z), MIN_Y)); y >= MIN_Y; y--) {
            if (blockAtStandIn(x, y, z).m_280555_()) return y + 1;
        }
        return MIN_Y;
    }
 public int m_141937_() { return MIN_Y; }
 public int m_151558_() { return MAX_Y; }

    /** clip: walks the blocks the segment crosses and returns the first hit on a collision shape, else a miss at the end. */
 public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int ex = (int) Math.floor(to.f_82479_), ey = (int) Math.floor(to.f_82480_), ez = (int) Math.floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx, tdy = sy == 0 ? Double.MAX_VALUE : sy / dy, tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - (from.f_82479_ - x) : from.f_82479_ - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - (from.f_82480_ - y) : from.f_82480_ - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - (from.f_82481_ - z) : from.f_82481_ - z);
        // Gives up after 1024 blocks and reports a miss at the end point, while vanilla walks the
        // whole segment.
        for (int n = 0; n < 1024; n++) {
            BlockHitResult hit = clipBlock(from, dx, dy, dz, x, y, z);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tx < ty && tx < tz) { if (tx > 1) break; x += sx; tx += tdx; }
            else if (ty < tz) { if (ty > 1) break; y += sy; ty += tdy; }
            else { if (tz > 1) break; z += sz; tz += tdz; }
        }
        return BlockHitResult.miss(to, Direction.m_122366_(-dx, -dy, -dz), BlockPos.m_274446_(to));
    }

    /** The segment from + t*d (t in 0..1) against the collision boxes of one block (slab method). */
    private BlockHitResult clipBlock(Vec3 from, double dx, double dy, double dz, int bx, int by, int bz) {
        BlockState state = blockAtStandIn(bx, by, bz);
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB b : state.m_60812_(this, null).toAabbs()) {
            double[] o = {from.f_82479_ - bx, from.f_82480_ - by, from.f_82481_ - bz}, d = {dx, dy, dz};
            double[] lo = {b.f_82288_, b.f_82289_, b.f_82290_}, hi = {b.f_82291_, b.f_82292_, b.f_82293_};
            double tMin = 0, tMax = 1;
            int axis = -1;
            for (int a = 0; a < 3 && tMin <= tMax; a++) {
                if (d[a] == 0) { if (o[a] < lo[a] || o[a] > hi[a]) tMin = 2; continue; }
                double t1 = (lo[a] - o[a]) / d[a], t2 = (hi[a] - o[a]) / d[a];
                if (t1 > t2) { double t = t1; t1 = t2; t2 = t; }
                if (t1 > tMin) { tMin = t1; axis = a; }
                tMax = Math.min(tMax, t2);
            }
            if (tMin > tMax || tMin >= bestT) continue;
            bestT = tMin;
            Direction face = axis == 0 ? (dx > 0 ? Direction.WEST : Direction.EAST)
                    : axis == 1 ? (dy > 0 ? Direction.DOWN : Direction.UP)
                    : axis == 2 ? (dz > 0 ? Direction.NORTH : Direction.SOUTH) : Direction.m_122366_(-dx, -dy, -dz);
            best = new BlockHitResult(new Vec3(from.f_82479_ + dx * tMin, from.f_82480_ + dy * tMin, from.f_82481_ + dz * tMin),
                    face, new BlockPos(bx, by, bz), axis < 0);
        }
        return best;
    }

    /** noCollision: no block collision box intersects the box. */
 public boolean m_45756_(Entity e, AABB box) { return blockBoxesStandIn(box).isEmpty(); }
    /** The collision boxes (world coordinates) of the blocks that intersect the box. */
    public List<AABB> blockBoxesStandIn(AABB box) {
        List<AABB> out = new ArrayList<>();
        for (int x = (int) Math.floor(box.f_82288_); x < Math.ceil(box.f_82291_); x++)
            for (int y = (int) Math.floor(box.f_82289_) - 1; y < Math.ceil(box.f_82292_); y++)
                for (int z = (int) Math.floor(box.f_82290_); z < Math.ceil(box.f_82293_); z++)
                    for (AABB b : blockAtStandIn(x, y, z).m_60812_(this, null).toAabbs()) {
                        AABB w = b.move(x, y, z);
                        if (w.m_82381_(box)) out.add(w);
                    }
        return out;
    }

    // ---- chunks ----
    public LevelChunk loadedChunkStandIn(int cx, int cz) { return store.chunks.get(column(cx, cz)); }
    public LevelChunk loadChunkStandIn(int cx, int cz) {
        LevelChunk old = store.chunks.get(column(cx, cz));
        if (old != null) return old;
        LevelChunk made = new LevelChunk(this, new ChunkPos(cx, cz));
        old = store.chunks.putIfAbsent(column(cx, cz), made);
        // A chunk created by the server level posts ChunkEvent.Load (outside the map update).
        if (old == null && !f_46443_) MinecraftForge.EVENT_BUS.post(new ChunkEvent.Load(made));
        return old != null ? old : made;
    }
 public boolean m_46805_(BlockPos pos) { return m_7232_(pos.m_123341_() >> 4, pos.m_123343_() >> 4); }
 public boolean m_7232_(int cx, int cz) { return loadedChunkStandIn(cx, cz) != null; }
 public ChunkSource m_7726_() { return chunkSource; }
 public LevelChunk m_6325_(int cx, int cz) { return loadChunkStandIn(cx, cz); }

    // ---- entities ----
    public List<Entity> entitiesStandIn() { return store.entities; }
 public <T extends Entity> List<T> m_45976_(Class<T> cls, AABB box) { return m_6443_(cls, box, e -> true); }
 public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : store.entities) {
            if (cls.isInstance(e) && !e.m_213877_() && e.m_20191_().m_82381_(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        }
        return out;
    }
 public Entity m_6815_(int id) { return store.byId.get(id); }
    public Entity entityByUuidStandIn(UUID id) { return id == null ? null : store.byUuid.get(id); }
 public Player m_46003_(UUID id) { return entityByUuidStandIn(id) instanceof Player p ? p : null; }

    /** addFreshEntity: posts EntityJoinLevelEvent (cancelled = not added); false for a removed or duplicate entity. */
    public boolean m_7967_(Entity e) {
        if (e.m_213877_() || store.byUuid.containsKey(e.m_20148_())) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this))) return false;
        store.entities.add(e);
        store.byId.put(e.m_19879_(), e);
        store.byUuid.put(e.m_20148_(), e);
        e.onAddedStandIn(this);
        loadChunkStandIn(e.m_146902_().f_45578_, e.m_146902_().f_45579_);
        return true;
    }
    /** Called by Entity.remove: out of the lists, then EntityLeaveLevelEvent. */
    public void removeEntityStandIn(Entity e) {
        if (store.byUuid.remove(e.m_20148_(), e)) {
            store.byId.remove(e.m_19879_());
            store.entities.remove(e);
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }

    /** One game tick: time, world border, then every entity still in the level. */
    public void tickStandIn() {
        store.gameTime++;
        store.border.tickStandIn();
        for (Entity e : store.entities) {
            if (e.m_213877_()) continue;
            // A throwing entity is logged and ticking goes on; vanilla turns such an exception
            // into a crash report.
            try {
                e.tickStandIn();
            } catch (RuntimeException ex) {
                System.err.println("Error ticking entity " + e + ": " + ex);
                ex.printStackTrace();
            }
        }
    }

 public WorldBorder m_6857_() { return store.border; }
 public Scoreboard m_6188_() { return store.scoreboard; }
 /**
  * Always null, even for a server level, whose vanilla version returns its server.
  */
 public MinecraftServer m_7654_() { return null; }
    /** Capabilities other mods attach to every level (Forge's AttachCapabilitiesEvent<Level>): capability -> value for a level. */
    public static final Map<Capability<?>, Function<Level, ?>> ATTACHED_CAPABILITIES_STANDIN = new ConcurrentHashMap<>();
    @SuppressWarnings("unchecked")
 public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        Function<Level, ?> attached = ATTACHED_CAPABILITIES_STANDIN.get(cap);
        return attached == null ? LazyOptional.empty() : LazyOptional.of((T) attached.apply(this));
    }
 public long getGameTime() { return m_46467_(); }
 public Scoreboard getScoreboard() { return m_6188_(); }
 public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) { return m_6443_(cls, box, filter); }
 public boolean isClientSide() { return f_46443_; }
}
