// Stand-in for net.minecraftforge.event.entity.EntityLeaveLevelEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }
    public Level getLevel() { return level; }
}
