// Stand-in for net.minecraft.world.effect.MobEffects (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.effect;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class MobEffects {
    public static MobEffect f_19597_;
    public static MobEffect GLOWING;
}
