// Stand-in for com.example.soundattract.config.SoundAttractConfig (Minecraft/Forge/mod API, not the real one): called members only.
package com.example.soundattract.config;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.common.ForgeConfigSpec;

public class SoundAttractConfig {
    public static SoundAttractConfig.Common COMMON;
    public static class Common {
        public ForgeConfigSpec.IntValue stealthCheckInterval;
        public ForgeConfigSpec.IntValue stealthGracePeriodTicks;
    }
}
