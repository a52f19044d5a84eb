// Stand-in for net.minecraft.gametest.framework.TestFunction (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/**
 * Lacks the structure rotation and attempt counts that vanilla's TestFunction also carries.
 */
public class TestFunction {
    private final String batch, testName, structureName;
    private final int maxTicks;
    private final long setupTicks;
    private final boolean required;
    private final Consumer<GameTestHelper> function;

    public TestFunction(String batch, String testName, String structureName, int maxTicks, long setupTicks, boolean required, Consumer<GameTestHelper> function) {
        this.batch = batch;
        this.testName = testName;
        this.structureName = structureName;
        this.maxTicks = maxTicks;
        this.setupTicks = setupTicks;
        this.required = required;
        this.function = function;
    }

    public String getBatchName() { return batch; }
    public String getTestName() { return testName; }
    public String getStructureName() { return structureName; }
    public int getMaxTicks() { return maxTicks; }
    public long getSetupTicks() { return setupTicks; }
    public boolean isRequired() { return required; }
    public void run(GameTestHelper helper) { function.accept(helper); }
}
