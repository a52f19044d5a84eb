// Stand-in for net.minecraftforge.event.entity.living.LivingEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

public class LivingEvent extends net.minecraftforge.event.entity.EntityEvent {
    private final LivingEntity living;

    public LivingEvent(LivingEntity entity) {
        super(entity);
        this.living = entity;
    }
    @Override
    public LivingEntity getEntity() { return living; }

    /** Cancelable: a cancelled tick skips the entity's update. */
    public static class LivingTickEvent extends LivingEvent {
        public LivingTickEvent(LivingEntity entity) { super(entity); }
    }
}
