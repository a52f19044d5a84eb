// Stand-in for net.minecraftforge.gametest.PrefixGameTestTemplate (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.gametest;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
