// Stand-in for net.minecraftforge.fml.common.Mod (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.common;

import java.lang.annotation.*;
import net.minecraftforge.api.distmarker.Dist;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {
    String value();

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface EventBusSubscriber {
        String modid() default "";
        /**
         * Forge defaults to CLIENT and DEDICATED_SERVER; this default is empty.
         */
        Dist[] value() default {};
        Mod.EventBusSubscriber.Bus bus() default Mod.EventBusSubscriber.Bus.FORGE;
        public enum Bus {
            FORGE, MOD;
        }
    }
}
