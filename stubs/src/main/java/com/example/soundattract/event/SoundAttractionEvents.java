// Stand-in for com.example.soundattract.event.SoundAttractionEvents (Sound Attract mod, not the real one): the game
// events that make sounds and scent. ApexCore detects Sound Attract by loading this class.
// Sounds: a hurt entity (range 16), a sprinting player's steps (range 12). Scent: a node under every player each second.
package com.example.soundattract.event;

import com.example.soundattract.scents.ScentManager;
import com.example.soundattract.tracking.SoundTracker;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod.EventBusSubscriber(modid = "soundattract")
public class SoundAttractionEvents {
    private static final Logger LOGGER = LoggerFactory.getLogger("SoundAttract");
    // Sounds attract mobs only after the server has run this many ticks.
    static final int INITIAL_DELAY_TICKS = 100;
    public static boolean initialDelayHasPassed = false;
    private static int serverTicks;

    static {
        LOGGER.info("[SoundAttract] Sound Attract (stand-in) loaded");
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase == TickEvent.Phase.END && !initialDelayHasPassed && ++serverTicks >= INITIAL_DELAY_TICKS) initialDelayHasPassed = true;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity e = event.getEntity();
        Level level = e.m_9236_();
        if (!level.m_5776_()) SoundTracker.addSound(level, e.m_20183_(), 16.0, 0.6, 100);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        Player p = event.player;
        Level level = p.m_9236_();
        if (event.phase != TickEvent.Phase.END || level.m_5776_() || p.m_5833_()) return;
        long now = level.m_46467_();
        if (p.m_20142_() && now % 10 == 0) SoundTracker.addSound(level, p.m_20183_(), 12.0, 0.4, 60);
        if (now % 20 == 0) ScentManager.of(level).addNode(p.m_20148_(), p.m_20183_(), p.m_20089_() == Pose.CROUCHING ? 0.5 : 1.0, now);
    }
}
