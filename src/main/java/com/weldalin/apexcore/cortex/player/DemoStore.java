package com.weldalin.apexcore.cortex.player;

import com.weldalin.apexcore.cortex.TacticalCortex.CortexAction;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Player demonstrations: per state hash and action, once over all scenarios (global) and once per
 * scenario (scoped). Filled by PlayerSession commits, read by WarRoom and DemoRewardShaper, stored
 * by DemoPersistence.
 */
public class DemoStore {
    private static final DemoStore INSTANCE = new DemoStore();
    /** New states beyond this many are not recorded, so the file stays bounded. */
    private static final int MAX_STATES = 50000;

    private final Map<Integer, Map<CortexAction, DemoStat>> global = new HashMap<>();
    private final Map<ScopedKey, Map<CortexAction, DemoStat>> scoped = new HashMap<>();

    public static DemoStore get() {
        return INSTANCE;
    }

    synchronized void record(String scenarioId, int stateHash, CortexAction action, double weight) {
        stat(global, stateHash, action, 0, 0.0).add(weight);
        if (scenarioId != null) stat(scoped, new ScopedKey(scenarioId, stateHash), action, 0, 0.0).add(weight);
    }

    private static <K> DemoStat stat(Map<K, Map<CortexAction, DemoStat>> map, K key, CortexAction action, int count, double weighted) {
        Map<CortexAction, DemoStat> row = map.get(key);
        if (row == null) {
            // Over the bound, the sample still counts but is not kept.
            if (map.size() >= MAX_STATES) return new DemoStat(0, 0.0);
            row = new EnumMap<>(CortexAction.class);
            map.put(key, row);
        }
        return row.computeIfAbsent(action, a -> new DemoStat(count, weighted));
    }

    public synchronized DemoStat getGlobal(int stateHash, CortexAction action) {
        Map<CortexAction, DemoStat> row = global.get(stateHash);
        return row == null ? null : row.get(action);
    }

    /** Copy of the action counts of one state; scenarioId null reads the global table. */
    synchronized Map<CortexAction, Double> weights(String scenarioId, int stateHash) {
        Map<CortexAction, DemoStat> row = scenarioId == null ? global.get(stateHash) : scoped.get(new ScopedKey(scenarioId, stateHash));
        Map<CortexAction, Double> copy = new EnumMap<>(CortexAction.class);
        if (row != null) row.forEach((a, s) -> copy.put(a, s.getWeightedCount()));
        return copy;
    }

    public synchronized int globalSize() {
        return global.size();
    }

    public synchronized int scopedSize() {
        return scoped.size();
    }

    public synchronized int scenarioCount() {
        Set<String> ids = new HashSet<>();
        for (ScopedKey key : scoped.keySet()) ids.add(key.scenarioId());
        return ids.size();
    }

    synchronized CompoundTag save() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("version", 1);
        ListTag rows = new ListTag();
        global.forEach((hash, row) -> row.forEach((action, stat) -> rows.add(entry(null, hash, action, stat))));
        scoped.forEach((key, row) -> row.forEach((action, stat) -> rows.add(entry(key.scenarioId(), key.stateHash(), action, stat))));
        root.m_128365_("stats", rows);
        return root;
    }

    private static CompoundTag entry(String scenarioId, int hash, CortexAction action, DemoStat stat) {
        CompoundTag tag = new CompoundTag();
        if (scenarioId != null) tag.m_128359_("scenario", scenarioId);
        tag.m_128405_("state", hash);
        tag.m_128359_("action", action.name());
        tag.m_128405_("count", stat.count());
        tag.m_128347_("weight", stat.getWeightedCount());
        return tag;
    }

    /** Replaces the contents; entries naming an action that no longer exists are skipped. */
    synchronized void load(CompoundTag root) {
        global.clear();
        scoped.clear();
        if (root == null) return;
        ListTag rows = root.m_128437_("stats", 10);
        for (int i = 0; i < rows.size(); i++) {
            CompoundTag tag = rows.m_128728_(i);
            CortexAction action;
            try {
                action = CortexAction.valueOf(tag.m_128461_("action"));
            } catch (IllegalArgumentException unknown) {
                continue;
            }
            int hash = tag.m_128451_("state");
            int count = tag.m_128451_("count");
            double weight = tag.m_128459_("weight");
            if (tag.m_128441_("scenario")) stat(scoped, new ScopedKey(tag.m_128461_("scenario"), hash), action, count, weight);
            else stat(global, hash, action, count, weight);
        }
    }
}
