package com.weldalin.apexcore.team;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.item.TeamStickItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Glow highlighter for mobs when a player is holding the team wand.
 * Also sets entity scoreboard team to give a distinct glow color per ApexCore team id.
 */

@Mod.EventBusSubscriber(modid = "apexcore", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TeamGlowHighlighter {
    private TeamGlowHighlighter() {}

    /**
     * Game-time tick at which each highlighted mob's glow lapses. onServerTick restores the mob's
     * scoreboard team once this tick is reached.
     */
    private static final Map<UUID, Long> expiryTicks = new HashMap<>();
    /**
     * The team name a mob had before it joined a glow team. A null value means it had no team.
     */
    private static final Map<UUID, String> prevScoreboardTeam = new HashMap<>();
    private static final Map<UUID, Integer> highlightedTeam = new HashMap<>();
    private static final Map<UUID, Long> lastScanTick = new HashMap<>();

    /* Clear runtime caches on world unload/reload to avoid cross-save state leakage. */
    public static void clear() {
        expiryTicks.clear();
        prevScoreboardTeam.clear();
        highlightedTeam.clear();
        lastScanTick.clear();
    }

    private static final ChatFormatting[] COLORS = new ChatFormatting[] {
        ChatFormatting.RED, ChatFormatting.BLUE, ChatFormatting.GREEN, ChatFormatting.GOLD,
        ChatFormatting.AQUA, ChatFormatting.LIGHT_PURPLE, ChatFormatting.DARK_RED, ChatFormatting.DARK_BLUE,
        ChatFormatting.DARK_GREEN, ChatFormatting.DARK_AQUA, ChatFormatting.DARK_PURPLE, ChatFormatting.YELLOW,
        ChatFormatting.WHITE, ChatFormatting.GRAY
    };

    /**
     * floorMod keeps negative team ids in range. With 14 colors, -1 maps to index 13 (GRAY) and 15
     * maps to index 1 (BLUE).
     */
    private static ChatFormatting colorForTeam(int teamId) {
        return COLORS[Math.floorMod(teamId, COLORS.length)];
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        if (!(event.player instanceof ServerPlayer sp)) return;
        Level level = sp.level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        boolean holdingStick = isHoldingStick(sp);
        long now = serverLevel.getGameTime();

        if (!holdingStick) return;

        // Throttle scans per-player
        Long last = lastScanTick.get(sp.getUUID());
        // A player's first scan, or a scan after the entry was purged in onServerTick, runs at
        // once.
        if (last != null && (now - last) < 10) return; // only scan once every 10 ticks per player
        lastScanTick.put(sp.getUUID(), now);

        double scan = 48.0;
        AABB box = sp.getBoundingBox().inflate(scan);
        List<Mob> living = serverLevel.getEntitiesOfClass(Mob.class, box, m -> m.isAlive());

        for (Mob mob : living) {
            if (!mob.isAlive()) continue;
            int tmTeamId = TeamManager.getTeamId(mob.getUUID());
            if (tmTeamId == 0) {
                // Opportunistic retro-registration: a mob near a stick holder that isn't
                // tracked yet gets a chance to join a team.
                TeamManager.onEntityJoin(mob);
                tmTeamId = TeamManager.getTeamId(mob.getUUID());
            }
            if (tmTeamId == 0) continue;

            // Each scan re-applies the 20-tick effect every 10 ticks. A held wand therefore keeps
            // mobs glowing without gaps.
            applyGlow(serverLevel, mob, tmTeamId);
            // Scans refresh this expiry. It is only reached about 30 ticks after the last scan
            // that saw the mob.
            expiryTicks.put(mob.getUUID(), now + 30);
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Expiry values were written from the player's level clock and are compared here against
        // the overworld clock.
        long now = event.getServer().overworld().getGameTime();

        // Remove expired entries and restore teams
        Iterator<Map.Entry<UUID, Long>> it = expiryTicks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Long> e = it.next();
            if (e.getValue() <= now) {
                UUID id = e.getKey();
                // Restore original scoreboard team and remove from glow team
                Entity ent = findEntityByUUID(event.getServer(), id);
                if (ent instanceof Mob) {
                    Mob mob = (Mob) ent;
                    restoreScoreboardTeam(mob);
                } else if (ent == null) {
                    // Unloaded mobs keep their scoreboard entry under their UUID string.
                    restoreScoreboardTeam(event.getServer().getScoreboard(), id, id.toString());
                }
                highlightedTeam.remove(id);
                prevScoreboardTeam.remove(id);
                it.remove();
            }
        }

        // Periodically clean up lastScanTick entries older than 200 ticks to avoid unbounded growth
        lastScanTick.entrySet().removeIf(en -> en == null || en.getValue() == null || en.getValue() < now - 200);
    }

    private static boolean isHoldingStick(ServerPlayer sp) {
        return sp.getMainHandItem().getItem() instanceof TeamStickItem
            || sp.getOffhandItem().getItem() instanceof TeamStickItem;
    }

    /**
     * Gives the glowing effect, and puts the mob in a per-team scoreboard team so the glow outline
     * takes that team's color.
     */
    private static void applyGlow(ServerLevel level, Mob mob, int tmTeamId) {
        // Give a short GLOWING effect to make the entity stand out, even if no scoreboard color is set
        MobEffectInstance inst = new MobEffectInstance(MobEffects.GLOWING, 20, 0, true, false, false);
        mob.addEffect(inst);

        // With scoreboard coloring off, only the effect is applied and no team state is recorded.
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;
        Scoreboard sb = level.getScoreboard();
        String glowTeamName = glowTeamName(tmTeamId);
        PlayerTeam glowTeam = sb.getPlayerTeam(glowTeamName);
        if (glowTeam == null) {
            glowTeam = sb.addPlayerTeam(glowTeamName);
            glowTeam.setColor(colorForTeam(tmTeamId));
            glowTeam.setSeeFriendlyInvisibles(false);
        } else {
            // The color is set again on an existing team, so a team already named this way takes
            // the team's color.
            glowTeam.setColor(colorForTeam(tmTeamId));
        }

        // Move entity into glow team while preserving previous scoreboard team for restore
        String entry = mob.getScoreboardName();
        PlayerTeam current = sb.getPlayersTeam(entry);
        if (current != glowTeam) {
            // Only the first capture is kept. Repeated scans would otherwise record the glow team
            // itself as the previous team.
            if (!prevScoreboardTeam.containsKey(mob.getUUID())) {
                prevScoreboardTeam.put(mob.getUUID(), current == null ? null : current.getName());
            }
            if (current != null) sb.removePlayerFromTeam(entry, current);
            sb.addPlayerToTeam(entry, glowTeam);
        }

        highlightedTeam.put(mob.getUUID(), tmTeamId);
    }

    private static void restoreScoreboardTeam(Mob mob) {
        Level level = mob.level();
        if (!(level instanceof ServerLevel)) return;
        ServerLevel serverLevel = (ServerLevel) level;
        restoreScoreboardTeam(serverLevel.getScoreboard(), mob.getUUID(), mob.getScoreboardName());
    }

    private static void restoreScoreboardTeam(Scoreboard sb, UUID id, String entry) {
        if (!TeamConfig.COMMON.useScoreboardGlowColor.get()) return;

        // remove from glow team; an entry that left it meanwhile is left where it is
        String prev = prevScoreboardTeam.remove(id);
        Integer tmTeamId = highlightedTeam.get(id);
        if (tmTeamId != null) {
            PlayerTeam glowTeam = sb.getPlayerTeam(glowTeamName(tmTeamId));
            if (glowTeam != null) {
                if (sb.getPlayersTeam(entry) != glowTeam) return;
                sb.removePlayerFromTeam(entry, glowTeam);
            }
        }

        // restore previous team, if any
        if (prev != null) {
            // If the previous team no longer exists, the mob is left without a team.
            PlayerTeam prevTeam = sb.getPlayerTeam(prev);
            if (prevTeam != null) {
                sb.addPlayerToTeam(entry, prevTeam);
            }
        }
    }

    private static String glowTeamName(int tmTeamId) {
        // Negative ids produce names such as "tm_glow_-3".
        return "tm_glow_" + tmTeamId;
    }

    /**
     * Searches every loaded level in turn. Returns null when the mob is in none of them.
     */
    private static Entity findEntityByUUID(MinecraftServer server, UUID id) {
        for (ServerLevel lvl : server.getAllLevels()) {
            Entity e = lvl.getEntity(id);
            if (e != null) return e;
        }
        return null;
    }
}
