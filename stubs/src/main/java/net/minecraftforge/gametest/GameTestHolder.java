// Stand-in for net.minecraftforge.gametest.GameTestHolder (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GameTestHolder {
    String value() default "";
}
