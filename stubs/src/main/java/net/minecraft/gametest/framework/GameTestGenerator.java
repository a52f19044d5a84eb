// Stand-in for net.minecraft.gametest.framework.GameTestGenerator (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTestGenerator {
}
