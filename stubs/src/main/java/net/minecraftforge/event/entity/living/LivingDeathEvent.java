// Stand-in for net.minecraftforge.event.entity.living.LivingDeathEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/** Cancelable: a cancelled death leaves the entity alive. */
public class LivingDeathEvent extends LivingEvent {
    private final DamageSource source;

    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        super(entity);
        this.source = source;
    }
    public DamageSource getSource() { return source; }
}
