// Stand-in for net.minecraftforge.gametest.PrefixGameTestTemplate (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.gametest;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public @interface PrefixGameTestTemplate {
    boolean value() default true;
}
