// Stand-in for com.example.soundattract.ai.AttractionGoal (Sound Attract mod, not the real one): a mob with no target
// walks to the nearest sound it hears, once the start-up delay has passed.
package com.example.soundattract.ai;

import com.example.soundattract.event.SoundAttractionEvents;
import com.example.soundattract.tracking.SoundTracker;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class AttractionGoal extends Goal {
    protected final Mob mob;
    private final double speed;
    private BlockPos soundPos;

    public AttractionGoal(Mob mob, double speed) {
        this.mob = mob;
        this.speed = speed;
        // No MOVE flag: callers run a later-priority goal beside it (ApexCore's EdgeClearReportGoal, MOVE|LOOK,
        // starts only while this one runs), which a held MOVE would never let start.
    }

    @Override
    public boolean m_8036_() {
        if (!SoundAttractionEvents.initialDelayHasPassed || mob.m_5448_() != null) return false;
        SoundTracker.SoundRecord s = SoundTracker.findNearestSound(mob, mob.m_9236_(), mob.m_20183_(), mob.m_146892_());
        // A sound within 2 blocks has been reached already.
        if (s == null || mob.m_20183_().m_123331_(s.pos) <= 4.0) return false;
        soundPos = s.pos;
        return true;
    }

    @Override
    public boolean m_8045_() { return mob.m_5448_() == null && !mob.m_21573_().m_26571_(); }

    @Override
    public void m_8056_() { mob.m_21573_().m_26519_(soundPos.m_123341_() + 0.5, soundPos.m_123342_(), soundPos.m_123343_() + 0.5, speed); }

    @Override
    public void m_8041_() {
        soundPos = null;
        mob.m_21573_().m_26573_();
    }
}
