// Stand-in for net.minecraft.world.entity.ai.goal.LookAtPlayerGoal (Minecraft/Forge/mod API, not the real one): called members only.
// Now and then (2% a tick) looks at the nearest entity of the class (or the target) within range for 2-4 seconds.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public class LookAtPlayerGoal extends Goal {
 protected final Mob f_25512_;
    protected final Class<? extends LivingEntity> lookAtType;
    protected final float lookDistance;
    protected Entity lookAt;
    private int lookTime;

    public LookAtPlayerGoal(Mob mob, Class<? extends LivingEntity> lookAtType, float lookDistance) {
        this.f_25512_ = mob;
        this.lookAtType = lookAtType;
        this.lookDistance = lookDistance;
        m_7021_(EnumSet.of(Goal.Flag.LOOK));
    }
 public boolean m_8036_() {
        if (f_25512_.m_217043_().m_188501_() >= 0.02F) return false;
        lookAt = f_25512_.m_5448_();
        if (lookAt == null) {
            double best = Double.MAX_VALUE;
            // Searches a box that reaches lookDistance in every direction, where vanilla reaches
            // only 3 blocks up and down and also applies its targeting conditions.
            for (LivingEntity e : f_25512_.m_9236_().m_6443_(lookAtType, f_25512_.m_20191_().m_82400_(lookDistance), e -> e != f_25512_ && e.m_6084_())) {
                double d = e.m_20280_(f_25512_);
                if (d < best) { best = d; lookAt = e; }
            }
        }
        return lookAt != null && lookAt.m_20280_(f_25512_) <= lookDistance * lookDistance;
    }
 public boolean m_8045_() { return lookAt.m_6084_() && f_25512_.m_20280_(lookAt) <= lookDistance * lookDistance && lookTime > 0; }
    @Override public void m_8056_() { lookTime = 40 + f_25512_.m_217043_().m_188503_(40); }
    @Override public void m_8041_() { lookAt = null; }
    @Override public void m_8037_() {
        if (lookAt.m_6084_()) f_25512_.m_21563_().m_24946_(lookAt.m_20185_(), lookAt.m_20188_(), lookAt.m_20189_());
        lookTime--;
    }
}
