// Stand-in for net.minecraftforge.event.entity.living.LivingChangeTargetEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Cancelable: a cancelled change keeps the old target. The poster applies the new target unless cancelled. */
public class LivingChangeTargetEvent extends LivingEvent {
    private final LivingEntity newTarget;

    public LivingChangeTargetEvent(LivingEntity entity, LivingEntity newTarget) {
        super(entity);
        this.newTarget = newTarget;
    }
    public LivingEntity getNewTarget() { return newTarget; }
}
