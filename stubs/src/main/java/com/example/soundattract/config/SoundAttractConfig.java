// Stand-in for com.example.soundattract.config.SoundAttractConfig (Sound Attract mod, not the real one): the values
// ApexCore reads directly (two IntValues) and by reflection (mobMoveSpeed, edgeMobSmartBehavior), at their defaults.
package com.example.soundattract.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class SoundAttractConfig {
    public static SoundAttractConfig.Common COMMON;
    public static final ForgeConfigSpec SPEC;

    static {
        ForgeConfigSpec.Builder builder = new ForgeConfigSpec.Builder();
        COMMON = new Common(builder);
        SPEC = builder.build();
    }

    public static class Common {
        public ForgeConfigSpec.IntValue stealthCheckInterval;
        public ForgeConfigSpec.IntValue stealthGracePeriodTicks;
        public ForgeConfigSpec.DoubleValue mobMoveSpeed;
        public ForgeConfigSpec.BooleanValue edgeMobSmartBehavior;

        Common(ForgeConfigSpec.Builder b) {
            stealthCheckInterval = b.defineInRange("stealthCheckInterval", 40, 1, 1200);
            stealthGracePeriodTicks = b.defineInRange("stealthGracePeriodTicks", 100, 0, 6000);
            mobMoveSpeed = b.defineInRange("mobMoveSpeed", 1.15, 0.1, 4.0);
            edgeMobSmartBehavior = b.define("edgeMobSmartBehavior", false);
        }
    }
}
