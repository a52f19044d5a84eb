// Stand-in for net.minecraft.gametest.framework.GameTest (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    String m_177046_() default "";
    int m_177042_() default 100;
    String templateNamespace() default "";
}
