// Stand-in for net.minecraft.ChatFormatting (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum ChatFormatting {
    DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;
}
