// Stand-in for net.minecraft.world.InteractionHand (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum InteractionHand {
    MAIN_HAND;
}
