/*
 * Keeps per-context outcome counts for each strongpoint option in server saved data and turns them
 * into small signed priors. record bumps the counts and marks the data changed, priors reads them,
 * and the save override and load convert the map to and from an NBT compound tagged with a schema
 * version. record, priors and the save override are synchronized on the instance, so they never
 * interleave.
 */
package com.weldalin.apexcore.playbook;

import com.weldalin.apexcore.cortex.strongpoint.StrongpointOption;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent per-context outcome statistics for strongpoint options.
 */
public final class TacticalDoctrineSavedData extends SavedData {
    private static final String DATA_NAME = "teammanagement_tactical_doctrine";
    /**
     * Maps a context name to per-option counts; record creates rows on first use, and load keeps
     * only rows that are not empty.
     */
    private final Map<String, EnumMap<StrongpointOption, Stat>> stats = new HashMap<>();

    public static TacticalDoctrineSavedData get(MinecraftServer server) {
        if (server == null) throw new IllegalArgumentException("Server is required");
        // Gets the instance from the server's data storage under DATA_NAME, using load for stored
        // data and the no-argument constructor when none exists.
        return server.m_129783_().m_8895_()
                .m_164861_(TacticalDoctrineSavedData::load, TacticalDoctrineSavedData::new, DATA_NAME);
    }

    public synchronized void record(String context, StrongpointOption option, boolean success) {
        // A null option or a null or blank context is dropped silently, so no row is keyed by an
        // empty name.
        if (option == null || context == null || context.isBlank()) return;
        EnumMap<StrongpointOption, Stat> row = this.stats.computeIfAbsent(context, ignored -> new EnumMap<>(StrongpointOption.class));
        Stat previous = row.getOrDefault(option, new Stat(0, 0));
        // Stat is immutable, so each outcome replaces the entry; both counts stop at 10,000
        // instead of growing without limit, and successes never exceed runs.
        row.put(option, new Stat(Math.min(10_000, previous.runs + 1), Math.min(10_000, previous.successes + (success ? 1 : 0))));
        // Marks the data as changed so the next save writes it.
        m_77762_();
    }

    /** Returns a bounded prior in [-0.5, +0.5]. */
    public synchronized Map<StrongpointOption, Double> priors(String context) {
        EnumMap<StrongpointOption, Double> out = new EnumMap<>(StrongpointOption.class);
        // Smoothed rate (successes+1)/(runs+2), minus 0.5, scaled by a confidence that reaches 1
        // at 12 runs: 0 runs gives 0, 6 of 6 gives (0.875-0.5)*0.5 = 0.1875, and 12 of 12 gives
        // about 0.4286. An unknown context gives an empty map.
        this.stats.getOrDefault(context, new EnumMap<>(StrongpointOption.class)).forEach((option, stat) -> {
            double mean = (stat.successes + 1.0) / (stat.runs + 2.0);
            double confidence = Math.min(1.0, stat.runs / 12.0);
            out.put(option, (mean - 0.5) * confidence);
        });
        // Returns an unmodifiable copy, so callers cannot change the result.
        return Map.copyOf(out);
    }

    @Override
    public synchronized CompoundTag m_7176_(CompoundTag tag) {
        // Version 2 is the only value load accepts; any other version loads as empty data.
        tag.m_128405_("schemaVersion", 2);
        this.stats.forEach((context, row) -> {
            CompoundTag rowTag = new CompoundTag();
            row.forEach((option, stat) -> {
                CompoundTag item = new CompoundTag();
                item.m_128405_("runs", stat.runs);
                item.m_128405_("successes", stat.successes);
                rowTag.m_128365_(option.name(), item);
            });
            // Each context becomes a child compound keyed by its name, holding one compound per
            // option name with runs and successes.
            tag.m_128365_(context, rowTag);
        });
        return tag;
    }

    private static TacticalDoctrineSavedData load(CompoundTag tag) {
        TacticalDoctrineSavedData data = new TacticalDoctrineSavedData();
        // A missing tag or another schema version yields empty data rather than an error.
        if (tag == null || tag.m_128451_("schemaVersion") != 2) return data;
        // Only these two context keys are read back; rows saved under any other name are not
        // restored.
        for (String context : List.of("SNIPER_STRONGPOINT", "RECOVERY_STRONGPOINT")) {
            if (!tag.m_128441_(context)) continue;
            CompoundTag rowTag = tag.m_128469_(context);
            EnumMap<StrongpointOption, Stat> row = new EnumMap<>(StrongpointOption.class);
            for (StrongpointOption option : StrongpointOption.values()) {
                // Options with no stored entry are skipped and start again from zero counts.
                if (!rowTag.m_128441_(option.name())) continue;
                CompoundTag item = rowTag.m_128469_(option.name());
                int runs = Math.max(0, Math.min(10_000, item.m_128451_("runs")));
                // Runs are clamped to 0..10,000 and successes to 0..runs, so stored values cannot
                // push the smoothed rate outside its range.
                int successes = Math.max(0, Math.min(runs, item.m_128451_("successes")));
                row.put(option, new Stat(runs, successes));
            }
            if (!row.isEmpty()) data.stats.put(context, row);
        }
        return data;
    }

    private record Stat(int runs, int successes) {
    }
}
