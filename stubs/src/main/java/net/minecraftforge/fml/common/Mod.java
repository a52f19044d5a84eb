// Stand-in for net.minecraftforge.fml.common.Mod (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.common;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.api.distmarker.Dist;

public @interface Mod {
    String value();
    public @interface EventBusSubscriber {
        String modid() default "";
        Dist[] value() default {};
        Mod.EventBusSubscriber.Bus bus() default Mod.EventBusSubscriber.Bus.FORGE;
        public enum Bus {
            FORGE, MOD;
        }
    }
}
