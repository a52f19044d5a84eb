// Stand-in for net.minecraft.gametest.framework.GameTestInfo (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.util.*;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/** One running test: its area, tick count, scheduled callbacks and outcome. */
public class GameTestInfo {
    private static final int AREA = 32, HEIGHT = 8;
    private final TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final TreeMap<Long, List<Runnable>> scheduled = new TreeMap<>();
    private final List<Entity> spawned = new ArrayList<>();
    private long tick = -1;
    private long waited;
    private boolean done;
    private String error;
    private String note = "";

    /** The area is the test's structure when it exists; otherwise a cleared 32x32 patch on the ground. */
    public GameTestInfo(TestFunction function, ServerLevel level, int x, int z) {
        this.function = function;
        this.level = level;
        this.origin = new BlockPos(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 2, z);
        Optional<StructureTemplate> template = level.m_7654_().m_236738_().m_230407_(ResourceLocation.parse(function.getStructureName()));
        if (template.isPresent()) {
            template.get().m_230328_(level, origin, origin, new StructurePlaceSettings(), level.m_213780_(), 2);
        } else {
            // When the structure template is missing, this stub clears a flat 32x32 patch and
            // still runs the test; vanilla instead throws an error saying it could not find the
            // structure file.
            note = " (structure " + function.getStructureName() + " missing: flat ground used)";
            for (int dx = 0; dx < AREA; dx++)
                for (int dz = 0; dz < AREA; dz++) {
                    level.m_7731_(new BlockPos(x + dx, origin.m_123342_() + 1, z + dz), Blocks.f_50069_.m_49966_(), 2);
                    for (int dy = 2; dy < HEIGHT; dy++)
                        level.m_7731_(new BlockPos(x + dx, origin.m_123342_() + dy, z + dz), Blocks.f_50016_.m_49966_(), 2);
                }
        }
    }

    public TestFunction function() { return function; }
    public ServerLevel level() { return level; }
    public BlockPos origin() { return origin; }
    public long tick() { return Math.max(tick, 0); }
    public boolean isDone() { return done; }
    public String error() { return error; }
    public String note() { return note; }
    void spawned(Entity e) { spawned.add(e); }

    void runAt(long t, Runnable r) { scheduled.computeIfAbsent(t, k -> new ArrayList<>()).add(r); }

    void succeed() {
        if (!done) finish(null);
    }

    /** One server tick: the function runs after the setup ticks, then the callbacks due; past the timeout it fails. */
    public void tickTest() {
        if (done) return;
        if (tick < 0) {
            if (waited++ < function.getSetupTicks()) return;
            tick = 0;
            if (!call(() -> function.run(new GameTestHelper(this)))) return;
        } else {
            tick++;
        }
        // Callbacks due now; ones they schedule wait for the next tick.
        List<Runnable> due = new ArrayList<>();
        while (!scheduled.isEmpty() && scheduled.firstKey() <= tick) due.addAll(scheduled.pollFirstEntry().getValue());
        for (Runnable r : due) {
            if (done || !call(r)) return;
        }
        if (!done && tick > function.getMaxTicks())
            finish("Didn't succeed or fail within " + function.getMaxTicks() + " ticks");
    }

    private boolean call(Runnable r) {
        try {
            r.run();
            return true;
        } catch (Throwable t) {
            finish(t instanceof GameTestAssertException ? t.getMessage() : t.toString());
            return false;
        }
    }

    private void finish(String failure) {
        done = true;
        error = failure;
        scheduled.clear();
        for (Entity e : spawned) e.m_146870_();
    }
}
