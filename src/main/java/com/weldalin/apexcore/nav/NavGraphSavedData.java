/*
 * Keeps persisted regional navigation artifacts keyed by region id and converts them to and from a
 * CompoundTag that holds a "graphs" list. get hands load, the no-argument constructor and
 * DATA_NAME to the server's storage through m_164861_. load fills the map through decodeArtifacts,
 * and m_7176_ writes it back through encodeArtifacts. Each method that changes the map raises
 * mutationGeneration and calls m_77762_, so callers can compare generations to notice changes.
 * Static helpers filter entries against the regions currently known to NavRegionManager and build
 * a one-line diagnostics string.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Level saved data for per-region navigation graphs.
 */
public final class NavGraphSavedData extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(NavGraphSavedData.class);
    private static final String DATA_NAME = "teammanagement_nav_graphs";

    /**
     * Holds one artifact per region id. A later upsert for the same id replaces the earlier entry
     * but keeps that region's original place in iteration order.
     */
    private final Map<UUID, PersistentRegionalNavArtifact> artifacts = new LinkedHashMap<>();
    /**
     * This counter is never written to the tag. A fresh instance starts at 0, and a loaded one
     * starts at 1.
     */
    private long mutationGeneration;

    public static NavGraphSavedData get(MinecraftServer server) {
        if (server == null) {
            throw new IllegalArgumentException("Server is required");
        }
        // Passes load for data that already exists and the constructor for a new instance, both
        // under DATA_NAME.
        return server.m_129783_().m_8895_().m_164861_(
                NavGraphSavedData::load,
                NavGraphSavedData::new,
                DATA_NAME
        );
    }

    /**
     * If the tag holds duplicate region ids, the last decoded entry wins, and malformed entries
     * have already been dropped by decodeArtifacts. Bumping the generation once lets a loaded
     * instance differ from a fresh one.
     */
    public static NavGraphSavedData load(CompoundTag tag) {
        NavGraphSavedData data = new NavGraphSavedData();
        for (PersistentRegionalNavArtifact graph : decodeArtifacts(tag)) {
            data.artifacts.put(graph.metadata().regionId(), graph);
        }
        data.mutationGeneration++;
        return data;
    }

    /**
     * Wraps a bare graph in an artifact with an empty tactical atlas that carries the graph's
     * region id and content hash. Any atlas already stored for that region is therefore replaced.
     */
    public void upsert(PersistentRegionalNavGraph graph) {
        if (graph == null) {
            return;
        }
        upsert(new PersistentRegionalNavArtifact(
                graph.metadata(),
                graph.graph(),
                TacticalPlaceAtlas.empty(graph.metadata().regionId(), graph.metadata().contentHash())
        ));
    }

    /**
     * A null artifact is ignored and does not touch the generation.
     */
    public void upsert(PersistentRegionalNavArtifact artifact) {
        if (artifact == null) {
            return;
        }
        artifacts.put(artifact.metadata().regionId(), artifact);
        mutationGeneration++;
        m_77762_();
    }

    /**
     * Maps each artifact to its legacyGraph in map order, and toList returns an unmodifiable list.
     */
    public List<PersistentRegionalNavGraph> graphs() {
        return artifacts.values().stream()
                .map(PersistentRegionalNavArtifact::legacyGraph)
                .toList();
    }

    public List<PersistentRegionalNavArtifact> artifacts() {
        return List.copyOf(artifacts.values());
    }

    public long mutationGeneration() {
        return mutationGeneration;
    }

    /**
     * The generation and m_77762_ change only when an entry was actually removed, so an unknown id
     * is a no-op.
     */
    public void removeRegion(UUID regionId) {
        if (regionId == null) {
            return;
        }
        if (artifacts.remove(regionId) != null) {
            mutationGeneration++;
            m_77762_();
        }
    }

    /**
     * Clears the map and bumps the generation even for a null or empty list. Each non-null graph
     * then goes through upsert(graph), adding one bump and an empty atlas. For example, replacing
     * with two graphs raises the generation by three.
     */
    public void replace(List<PersistentRegionalNavGraph> replacement) {
        artifacts.clear();
        mutationGeneration++;
        if (replacement != null) {
            for (PersistentRegionalNavGraph graph : replacement) {
                if (graph != null) {
                    upsert(graph);
                }
            }
        }
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Serializes from the artifacts() snapshot through encodeArtifacts, so the saved layout is
        // the one decodeArtifacts reads back.
        tag.m_128391_(encodeArtifacts(artifacts()));
        return tag;
    }

    /**
     * Null lists and null entries are skipped. An empty input still produces a root with an empty
     * "graphs" list.
     */
    public static CompoundTag encodeArtifacts(List<PersistentRegionalNavArtifact> artifacts) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        if (artifacts != null) {
            for (PersistentRegionalNavArtifact artifact : artifacts) {
                if (artifact != null) {
                    list.add(RegionalNavGraphSerializer.encode(artifact));
                }
            }
        }
        root.m_128365_("graphs", list);
        return root;
    }

    /**
     * Same root layout and key as encodeArtifacts, but each entry goes through the serializer's
     * graph overload.
     */
    public static CompoundTag encodeGraphs(List<PersistentRegionalNavGraph> graphs) {
        CompoundTag root = new CompoundTag();
        ListTag list = new ListTag();
        if (graphs != null) {
            for (PersistentRegionalNavGraph graph : graphs) {
                if (graph != null) {
                    list.add(RegionalNavGraphSerializer.encode(graph));
                }
            }
        }
        root.m_128365_("graphs", list);
        return root;
    }

    /**
     * Decodes through the artifact path, then keeps only each artifact's legacy graph.
     */
    public static List<PersistentRegionalNavGraph> decodeGraphs(CompoundTag tag) {
        return decodeArtifacts(tag).stream()
                .map(PersistentRegionalNavArtifact::legacyGraph)
                .toList();
    }

    /**
     * Returns an empty list when the tag is null or has no list under "graphs". Each entry is
     * decoded on its own, and one that throws a RuntimeException is logged with its index and
     * skipped. For example, three entries with the second malformed yield two artifacts.
     */
    public static List<PersistentRegionalNavArtifact> decodeArtifacts(CompoundTag tag) {
        // 9 = list tag, 10 = compound tag
        if (tag == null || !tag.m_128425_("graphs", 9)) {
            return List.of();
        }
        List<PersistentRegionalNavArtifact> out = new ArrayList<>();
        ListTag list = tag.m_128437_("graphs", 10);
        for (int i = 0; i < list.size(); i++) {
            try {
                out.add(RegionalNavGraphSerializer.decodeArtifactOrThrow(list.m_128728_(i)));
            } catch (RuntimeException ex) {
                LOGGER.warn("Skipping malformed persisted regional navigation artifact at index {}", i, ex);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Keeps an artifact only when its metadata matches the region registered under its dimension
     * key and region id. A region that is not found is passed to matches as null.
     */
    public static List<PersistentRegionalNavArtifact> validArtifactsForRegions(List<PersistentRegionalNavArtifact> artifacts) {
        if (artifacts == null || artifacts.isEmpty()) {
            return List.of();
        }
        List<PersistentRegionalNavArtifact> out = new ArrayList<>();
        for (PersistentRegionalNavArtifact artifact : artifacts) {
            if (artifact == null) {
                continue;
            }
            NavGraphMetadata metadata = artifact.metadata();
            NavRegion region = NavRegionManager.get(metadata.dimensionKey(), metadata.regionId()).orElse(null);
            if (metadata.matches(region)) {
                out.add(artifact);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Graph counterpart of validArtifactsForRegions, with the same null handling and the same
     * matching rule.
     */
    public static List<PersistentRegionalNavGraph> validForRegions(List<PersistentRegionalNavGraph> graphs) {
        if (graphs == null || graphs.isEmpty()) {
            return List.of();
        }
        List<PersistentRegionalNavGraph> out = new ArrayList<>();
        for (PersistentRegionalNavGraph graph : graphs) {
            if (graph == null) {
                continue;
            }
            NavGraphMetadata metadata = graph.metadata();
            NavRegion region = NavRegionManager.get(metadata.dimensionKey(), metadata.regionId()).orElse(null);
            if (metadata.matches(region)) {
                out.add(graph);
            }
        }
        return List.copyOf(out);
    }

    /**
     * Nulls in the list count toward the total but never toward valid, so they show up as stale.
     * For example, 5 graphs with 3 matching give "graphs=5 valid=3 stale=2".
     */
    public static String diagnostics(List<PersistentRegionalNavGraph> graphs) {
        int total = graphs == null ? 0 : graphs.size();
        int valid = validForRegions(graphs).size();
        return "navgraphstore graphs=" + total + " valid=" + valid + " stale=" + Math.max(0, total - valid);
    }

    public static String diagnostics(String dimensionKey, List<NavRegion> regions, List<PersistentRegionalNavGraph> graphs) {
        StringBuilder out = new StringBuilder(diagnostics(graphs));
        if (regions == null || regions.isEmpty()) {
            return out.toString();
        }
        // Appends one segment per region. The graph is looked up by id and dimension, so a stale
        // graph is still found and reported with its counts.
        for (NavRegion region : regions) {
            PersistentRegionalNavGraph graph = findGraph(graphs, region);
            if (graph == null) {
                out.append(" | ").append(region.name()).append(" graph=missing coverage=0%");
                continue;
            }
            boolean valid = graph.metadata().matches(region);
            // Requested chunks are floored at 1 so the division never uses zero. The rounded
            // percentage is then clamped to 0..100; for example, 37 scanned of 40 requested gives
            // 92.5, which rounds to 93%.
            int requested = Math.max(1, graph.metadata().chunksRequested());
            int coverage = (int) Math.round(graph.metadata().chunksScanned() * 100.0 / requested);
            out.append(" | ").append(region.name())
                    .append(" graph=").append(valid ? "loaded" : "stale")
                    .append(" coverage=").append(Math.max(0, Math.min(100, coverage))).append("%")
                    .append(" nodes=").append(graph.graph().nodes().size())
                    .append(" edges=").append(graph.graph().edges().size());
        }
        return out.toString();
    }

    /**
     * Requires both region id and dimension key to match and returns the first hit, so with
     * duplicates the earlier graph wins.
     */
    private static PersistentRegionalNavGraph findGraph(List<PersistentRegionalNavGraph> graphs, NavRegion region) {
        if (graphs == null || region == null) {
            return null;
        }
        for (PersistentRegionalNavGraph graph : graphs) {
            if (graph != null
                    && graph.metadata().regionId().equals(region.id())
                    && graph.metadata().dimensionKey().equals(region.dimensionKey())) {
                return graph;
            }
        }
        return null;
    }
}
