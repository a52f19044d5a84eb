// Stand-in for net.minecraftforge.common.world.ForgeChunkManager (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.world;

import java.util.*;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.fml.ModList;

/** Mod tickets on chunks; a chunk stays forced in its level while any ticket holds it. */
public class ForgeChunkManager {
    private static final Map<ServerLevel, Map<Long, Set<String>>> TICKETS = Collections.synchronizedMap(new WeakHashMap<>());

    /** True when the ticket was added or removed (false: already so, or the mod is not loaded). */
    public static boolean forceChunk(ServerLevel level, String modId, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        if (!ModList.get().isLoaded(modId)) return false;
        Map<Long, Set<String>> chunks = TICKETS.computeIfAbsent(level, l -> new HashMap<>());
        long key = (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
        String ticket = modId + "/" + owner + (ticking ? "/ticking" : "");
        Set<String> held = chunks.computeIfAbsent(key, k -> new HashSet<>());
        boolean changed = add ? held.add(ticket) : held.remove(ticket);
        if (held.isEmpty()) chunks.remove(key);
        if (changed) level.m_8602_(chunkX, chunkZ, !held.isEmpty());
        return changed;
    }
}
