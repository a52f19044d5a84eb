package com.weldalin.apexcore.ai;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamManager;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Launcher;

/** Team mobs on a running stand-in server: turning to an unseen attacker, walking back inside the border. */
class TeamMobReactionTest {

    private static Pillager spawn(ServerLevel level, double x, double z, float yaw) {
        Pillager p = EntityType.f_20513_.m_20615_(level);
        p.m_7678_(x, level.m_6924_(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(x), (int) Math.floor(z)), z, yaw, 0.0f);
        level.m_7967_(p);
        return p;
    }

    @Test
    void teamMobTurnsToUnseenAttacker(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        try {
            ServerLevel level = game.server.overworld();
            Pillager mob = spawn(level, 0.5, 0.5, 0.0f);            // faces +Z
            Pillager attacker = spawn(level, 9.5, 0.5, 0.0f);       // off its left side, out of view
            attacker.m_21557_(true);
            TeamManager.assignToTeam(null, mob, 41, "look");
            game.tick(2);
            assertTrue(mob.f_21345_.m_148105_().stream().anyMatch(w -> w.m_26015_() instanceof LookAtLastAttackerGoal),
                    "team mob should carry the look-at-attacker goal");
            assertTrue(!DetectionUtil.isTargetInFov(mob, attacker), "attacker starts out of view");

            mob.m_6469_(mob.m_269291_().m_269333_(attacker), 1.0f);
            // A quarter turn at 40 degrees a tick; the unseen-attacker flee reacts only after 5+ ticks.
            game.tick(5);
            float wanted = (float) Math.toDegrees(Math.atan2(attacker.m_20189_() - mob.m_20189_(), attacker.m_20185_() - mob.m_20185_())) - 90.0f;
            float error = Math.abs(LookAtLastAttackerGoal.wrapDegrees(wanted - mob.m_146908_()));
            assertTrue(error <= 15.0f, "mob should face the attacker, yaw error " + error);
        } finally {
            game.stop();
        }
    }

    @Test
    void teamMobPushedPastBorderWalksBackIn(@TempDir Path run) {
        Launcher.Handle game = Launcher.start(run, false);
        // A fresh Cortex picks random moves that can hold the mob's MOVE flag; the nudge alone is tested here.
        TeamConfig.COMMON.enableTacticalCortex.set(false);
        try {
            ServerLevel level = game.server.overworld();
            WorldBorder border = level.m_6857_();
            border.m_61949_(0.0, 0.0);
            border.m_61917_(20.0);                                  // x and z in [-10, 10)
            Pillager mob = spawn(level, 0.5, 0.5, 0.0f);
            TeamManager.assignToTeam(null, mob, 42, "border");
            game.tick(2);
            mob.m_6034_(14.5, mob.m_20186_(), 0.5);                 // pushed 4.5 blocks past the edge
            assertTrue(WorldBorderHelper.computeSignedDistance(border, mob.m_20185_(), mob.m_20189_()) < 0.0);

            game.tick(200);
            double inside = WorldBorderHelper.computeSignedDistance(border, mob.m_20185_(), mob.m_20189_());
            assertTrue(inside > 0.0, "mob should walk back inside the border, signed distance " + inside);
        } finally {
            game.stop();
        }
    }
}
