package com.weldalin.apexcore.ai;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.Vec3;

/**
 * Cover/peek state of a gunner, kept in the mob's persistent tag so the Tacz gun goal can read it
 * back each tick. A cover cycle hides behind the anchor until TM_GunCoverHideUntil, then peeks
 * from a side step until TM_GunCoverPeekUntil.
 */
public final class GunnerCombatPostureController {
    public enum Phase { NONE, BREAK_TO_COVER, HIDDEN, PEEK, BURST_FIRE }

    static final String HIDE_UNTIL = "TM_GunCoverHideUntil";
    static final String PEEK_UNTIL = "TM_GunCoverPeekUntil";
    private static final String PHASE = "TM_GunPosturePhase";
    private static final String COVER = "TM_GunCover";
    private static final String PEEK = "TM_GunPeek";
    /** Side step from the cover anchor toward open ground for the peek. */
    static final double PEEK_STEP = 1.5;

    private GunnerCombatPostureController() {}

    /**
     * Starts a cycle: hide at cover until now+hideTicks, then peek until that plus peekTicks. The
     * peek spot is a sidestep off the cover-to-target line, to the right when strafeRight.
     */
    public static void beginCoverCycle(CompoundTag tag, Vec3 cover, Vec3 targetPos, boolean strafeRight,
                                       long now, int hideTicks, int peekTicks) {
        if (tag == null || cover == null) return;
        long hideUntil = now + Math.max(1, hideTicks);
        putVec(tag, COVER, cover);
        putVec(tag, PEEK, peekSpot(cover, targetPos, strafeRight));
        tag.m_128356_(HIDE_UNTIL, hideUntil);
        tag.m_128356_(PEEK_UNTIL, hideUntil + Math.max(1, peekTicks));
        setPhase(tag, Phase.BREAK_TO_COVER);
    }

    static Vec3 peekSpot(Vec3 cover, Vec3 targetPos, boolean strafeRight) {
        if (targetPos == null) return cover;
        double dx = targetPos.f_82479_ - cover.f_82479_, dz = targetPos.f_82481_ - cover.f_82481_;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-6) return cover;
        // Right of the facing (dx, dz) is (-dz, dx) in Minecraft's x/z plane.
        double side = strafeRight ? 1.0 : -1.0;
        return new Vec3(cover.f_82479_ - dz / len * PEEK_STEP * side, cover.f_82480_, cover.f_82481_ + dx / len * PEEK_STEP * side);
    }

    public static void clear(CompoundTag tag) {
        if (tag == null) return;
        for (String base : new String[] {COVER, PEEK}) {
            tag.m_128473_(base + "X");
            tag.m_128473_(base + "Y");
            tag.m_128473_(base + "Z");
        }
        tag.m_128473_(HIDE_UNTIL);
        tag.m_128473_(PEEK_UNTIL);
        tag.m_128473_(PHASE);
    }

    public static boolean hasCoverAnchor(CompoundTag tag) {
        return tag != null && tag.m_128441_(COVER + "X") && tag.m_128441_(HIDE_UNTIL);
    }

    public static Vec3 coverTarget(CompoundTag tag) {
        return readVec(tag, COVER);
    }

    public static Vec3 peekTarget(CompoundTag tag) {
        return readVec(tag, PEEK);
    }

    public static Phase phase(CompoundTag tag) {
        if (tag == null || !tag.m_128441_(PHASE)) return Phase.NONE;
        try {
            return Phase.valueOf(tag.m_128461_(PHASE));
        } catch (IllegalArgumentException e) {
            return Phase.NONE;
        }
    }

    public static void setPhase(CompoundTag tag, Phase phase) {
        if (tag == null) return;
        tag.m_128359_(PHASE, (phase == null ? Phase.NONE : phase).name());
    }

    /** Points the gun goal's skirmish move (TM_GunSkirmish*) at target until untilTick. */
    public static void setSkirmishTarget(CompoundTag tag, Vec3 target, long untilTick) {
        if (tag == null || target == null) return;
        tag.m_128356_("TM_GunSkirmishUntil", untilTick);
        tag.m_128347_("TM_GunSkirmishX", target.f_82479_);
        tag.m_128347_("TM_GunSkirmishY", target.f_82480_);
        tag.m_128347_("TM_GunSkirmishZ", target.f_82481_);
    }

    private static void putVec(CompoundTag tag, String base, Vec3 v) {
        tag.m_128347_(base + "X", v.f_82479_);
        tag.m_128347_(base + "Y", v.f_82480_);
        tag.m_128347_(base + "Z", v.f_82481_);
    }

    private static Vec3 readVec(CompoundTag tag, String base) {
        if (tag == null || !tag.m_128441_(base + "X")) return null;
        return new Vec3(tag.m_128459_(base + "X"), tag.m_128459_(base + "Y"), tag.m_128459_(base + "Z"));
    }
}
