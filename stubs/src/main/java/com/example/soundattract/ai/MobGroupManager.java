// Stand-in for com.example.soundattract.ai.MobGroupManager (Sound Attract mod, not the real one): the per-dimension
// group tables ApexCore fills by reflection (getData, PerWorldData fields, promoteToDeserter), read by the group goals.
package com.example.soundattract.ai;

import java.lang.ref.WeakReference;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

public class MobGroupManager {
    private static final Map<ResourceLocation, PerWorldData> DATA = new ConcurrentHashMap<>();

    public static class PerWorldData {
        final Map<UUID, Mob> uuidToLeader = new HashMap<>();
        final List<WeakReference<Mob>> leaders = new ArrayList<>();
        final Map<Mob, Set<Mob>> lastEdgeMobMap = new HashMap<>();
        final Set<UUID> deserterUuids = new HashSet<>();
    }

    static PerWorldData getData(ResourceLocation dimension) {
        return DATA.computeIfAbsent(dimension, d -> new PerWorldData());
    }

    static PerWorldData dataOf(Mob mob) { return getData(mob.m_9236_().m_46472_().m_135782_()); }

    // A deserter leaves its group: no leader, no followers, no edge set.
    static void promoteToDeserter(Mob mob) {
        PerWorldData d = dataOf(mob);
        d.deserterUuids.add(mob.m_20148_());
        d.uuidToLeader.remove(mob.m_20148_());
        d.leaders.removeIf(r -> r.get() == null || r.get() == mob);
        d.uuidToLeader.values().removeIf(l -> l == mob);
        d.lastEdgeMobMap.remove(mob);
    }

    // The live leader a mob follows, or null (none, itself, dead, or the mob deserted).
    static Mob getLeader(Mob mob) {
        PerWorldData d = dataOf(mob);
        if (d.deserterUuids.contains(mob.m_20148_())) return null;
        Mob leader = d.uuidToLeader.get(mob.m_20148_());
        return leader == null || leader == mob || !leader.m_6084_() || leader.m_9236_() != mob.m_9236_() ? null : leader;
    }

    static boolean isLeader(Mob mob) {
        for (WeakReference<Mob> r : dataOf(mob).leaders) if (r.get() == mob) return true;
        return false;
    }
}
