// Stand-in for net.minecraft.gametest.framework.GameTestHelper (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

/** What a test function sees: positions are relative to the test's origin. */
public class GameTestHelper {
    private final GameTestInfo info;

    public GameTestHelper(GameTestInfo info) { this.info = info; }

    public ServerLevel m_177100_() { return info.level(); }

    public BlockPos m_177449_(BlockPos rel) {
        BlockPos o = info.origin();
        return new BlockPos(o.m_123341_() + rel.m_123341_(), o.m_123342_() + rel.m_123342_(), o.m_123343_() + rel.m_123343_());
    }

    public void m_177252_(BlockPos rel, BlockState state) { info.level().m_7731_(m_177449_(rel), state, 3); }

    /** Spawns at the bottom centre of the relative block; mobs are kept from despawning. */
    public <E extends Entity> E m_177168_(EntityType<E> type, int x, int y, int z) {
        E entity = type.m_20615_(info.level());
        if (entity == null) throw new NullPointerException("Failed to create entity " + type);
        if (entity instanceof Mob mob) mob.m_21530_();
        BlockPos abs = m_177449_(new BlockPos(x, y, z));
        entity.m_7678_(abs.m_123341_() + 0.5, abs.m_123342_(), abs.m_123343_() + 0.5, 0.0F, 0.0F);
        info.level().m_7967_(entity);
        info.spawned(entity);
        return entity;
    }

    /** Ticks since the test function ran. */
    public long m_177436_() { return info.tick(); }
    public void m_177127_(long tick, Runnable r) { info.runAt(tick, r); }
    /** onEachTick: r runs every tick until the test ends; a throw fails the test. */
    public void m_177423_(Runnable r) { for (long t = info.tick(); t <= info.function().getMaxTicks(); t++) info.runAt(t, r); }
    /** failIfEver: same schedule as onEachTick, as in vanilla. */
    public void m_177410_(Runnable r) { m_177423_(r); }
    public void m_177412_() { info.succeed(); }
    public void m_177284_(String msg) { throw new GameTestAssertException(msg); }
    public void m_246336_(boolean cond, String msg) {
        if (!cond) throw new GameTestAssertException(msg);
    }
}
