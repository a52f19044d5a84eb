// Stand-in for net.minecraft.gametest.framework.GameTest (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public @interface GameTest {
    String m_177046_() default "";
    int m_177042_() default 100;
    String templateNamespace() default "";
}
