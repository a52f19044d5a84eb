// Stand-in for net.minecraftforge.eventbus.api.SubscribeEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SubscribeEvent {
    EventPriority priority() default EventPriority.NORMAL;
    boolean receiveCanceled() default false;
}
