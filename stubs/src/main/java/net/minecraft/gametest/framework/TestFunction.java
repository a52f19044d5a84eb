// Stand-in for net.minecraft.gametest.framework.TestFunction (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class TestFunction {
 public TestFunction(String batch, String testName, String structureName, int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {}
    protected TestFunction() {}
}
