// Stand-in for net.minecraft.world.entity.npc.Villager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends net.minecraft.world.entity.PathfinderMob {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
    /**
     * Villagers have no other AI here; vanilla villagers run brain behaviors, not goals.
     */
    @Override protected void m_8099_() { f_21345_.m_25352_(9, new LookAtPlayerGoal(this, Player.class, 8.0F)); }
}
