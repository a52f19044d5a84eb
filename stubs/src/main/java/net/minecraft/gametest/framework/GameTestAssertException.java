// Stand-in for net.minecraft.gametest.framework.GameTestAssertException (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.gametest.framework;

/** Thrown by a failing assertion or fail(); the running test fails with its message. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}
