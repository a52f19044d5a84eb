// Stand-in for net.minecraft.world.effect.MobEffectInstance (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.effect;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class MobEffectInstance {
 public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {}
    protected MobEffectInstance() {}
}
