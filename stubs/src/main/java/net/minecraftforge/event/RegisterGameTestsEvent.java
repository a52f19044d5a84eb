// Stand-in for net.minecraftforge.event.RegisterGameTestsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event;

import net.minecraft.gametest.framework.GameTestRegistry;

public class RegisterGameTestsEvent extends net.minecraftforge.eventbus.api.Event {
    /** Adds the class's @GameTest methods and @GameTestGenerator tests to the game's test registry. */
    public void register(Class<?> testClass) { GameTestRegistry.register(testClass); }
}
