// Stand-in for net.minecraftforge.event.entity.EntityJoinLevelEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Cancelable: a cancelled join means the entity is not added. */
public class EntityJoinLevelEvent extends EntityEvent {
    private final Level level;

    public EntityJoinLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }
    public Level getLevel() { return level; }
}
