/*
 * Converts persisted regional navigation graphs, and artifacts that add a tactical place atlas, to
 * and from compound tags. encode writes a metadata sub-tag, the region id, and one list entry per
 * node and per edge. The decode methods read the same keys back and rebuild the graph through
 * RegionalNavGraph.Builder, so its validation applies. The OrThrow variants let failures
 * propagate, while decode and decodeArtifact turn any failure into null.
 */
package com.weldalin.apexcore.nav;

import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlas;
import com.weldalin.apexcore.nav.tactical.TacticalPlaceAtlasSerializer;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public final class RegionalNavGraphSerializer {
    private RegionalNavGraphSerializer() {
    }

    public static CompoundTag encode(PersistentRegionalNavGraph persistentGraph) {
        if (persistentGraph == null) {
            throw new IllegalArgumentException("Persistent graph is required");
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("metadata", encodeMetadata(persistentGraph.metadata()));
        // The graph's region id is stored at the root, separately from the one inside metadata;
        // decoding builds the graph with this root value.
        root.m_128362_("regionId", persistentGraph.graph().regionId());

        ListTag nodes = new ListTag();
        for (NavNode node : persistentGraph.graph().nodes()) {
            CompoundTag nodeTag = new CompoundTag();
            nodeTag.m_128405_("id", node.id());
            // Enums are stored by name and read back with valueOf, so an unknown name makes
            // decoding throw.
            nodeTag.m_128359_("kind", node.kind().name());
            nodeTag.m_128405_("x", node.x());
            nodeTag.m_128405_("y", node.y());
            nodeTag.m_128405_("z", node.z());
            nodes.add(nodeTag);
        }
        root.m_128365_("nodes", nodes);

        ListTag edges = new ListTag();
        for (NavEdge edge : persistentGraph.graph().edges()) {
            CompoundTag edgeTag = new CompoundTag();
            edgeTag.m_128405_("from", edge.fromNodeId());
            edgeTag.m_128405_("to", edge.toNodeId());
            edgeTag.m_128359_("kind", edge.kind().name());
            edgeTag.m_128405_("requiredClimbHeight", edge.requiredClimbHeight());
            edgeTag.m_128405_("gapDistance", edge.gapDistance());
            edgeTag.m_128405_("verticalDelta", edge.verticalDelta());
            edgeTag.m_128359_("landingType", edge.landingType().name());
            edgeTag.m_128347_("hazardPenalty", edge.hazardPenalty());
            edges.add(edgeTag);
        }
        root.m_128365_("edges", edges);
        return root;
    }

    public static CompoundTag encode(PersistentRegionalNavArtifact artifact) {
        if (artifact == null) {
            throw new IllegalArgumentException("Persistent regional artifact is required");
        }
        // The artifact reuses the plain graph layout and only adds a tacticalAtlas entry, so
        // decodeArtifactOrThrow also accepts graph-only data.
        CompoundTag root = encode(artifact.legacyGraph());
        root.m_128365_("tacticalAtlas", TacticalPlaceAtlasSerializer.encode(artifact.tacticalAtlas()));
        return root;
    }

    public static PersistentRegionalNavGraph decode(CompoundTag root) {
        try {
            // Any Throwable, errors included, becomes null, so null covers both missing fields and
            // bad values.
            return decodeOrThrow(root);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static PersistentRegionalNavArtifact decodeArtifact(CompoundTag root) {
        try {
            return decodeArtifactOrThrow(root);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static PersistentRegionalNavArtifact decodeArtifactOrThrow(CompoundTag root) {
        PersistentRegionalNavGraph graph = decodeOrThrow(root);
        // decodeOrThrow runs first and rejects a null root before root is used here. Without an
        // atlas entry, an empty atlas keyed by the metadata's region id and content hash is used
        // instead.
        TacticalPlaceAtlas atlas = root.m_128425_("tacticalAtlas", 10)
            ? TacticalPlaceAtlasSerializer.decodeOrThrow(root.m_128469_("tacticalAtlas"))
            : TacticalPlaceAtlas.empty(graph.metadata().regionId(), graph.metadata().contentHash());
        return new PersistentRegionalNavArtifact(graph.metadata(), graph.graph(), atlas);
    }

    public static PersistentRegionalNavGraph decodeOrThrow(CompoundTag root) {
        // All four top-level entries must be present with the expected tag types before anything
        // is read.
        if (root == null
            || !root.m_128425_("metadata", 10)
            || !root.m_128403_("regionId")
            || !root.m_128425_("nodes", 9)
            || !root.m_128425_("edges", 9)) {
            throw new IllegalArgumentException("Persisted graph is missing required fields");
        }
        NavGraphMetadata metadata = decodeMetadata(root.m_128469_("metadata"));
        // decodeMetadata reports failure as null; here that becomes an exception so this method
        // keeps its throwing contract.
        if (metadata == null) {
            throw new IllegalArgumentException("Persisted graph metadata is malformed");
        }
        UUID regionId = root.m_128342_("regionId");
        RegionalNavGraph.Builder builder = RegionalNavGraph.builder(regionId);
        ListTag nodes = root.m_128437_("nodes", 10);
        for (int i = 0; i < nodes.size(); i++) {
            CompoundTag tag = nodes.m_128728_(i);
            builder.addNode(new NavNode(
                tag.m_128451_("id"),
                NavNode.Kind.valueOf(tag.m_128461_("kind")),
                tag.m_128451_("x"),
                tag.m_128451_("y"),
                tag.m_128451_("z")
            ));
        }
        ListTag edges = root.m_128437_("edges", 10);
        for (int i = 0; i < edges.size(); i++) {
            CompoundTag tag = edges.m_128728_(i);
            builder.addEdge(new NavEdge(
                tag.m_128451_("from"),
                tag.m_128451_("to"),
                NavEdge.Kind.valueOf(tag.m_128461_("kind")),
                tag.m_128451_("requiredClimbHeight"),
                tag.m_128451_("gapDistance"),
                tag.m_128451_("verticalDelta"),
                NavEdge.LandingType.valueOf(tag.m_128461_("landingType")),
                tag.m_128459_("hazardPenalty")
            ));
        }
        // builder.build() runs the graph's checks, so duplicate node ids or edges to unknown nodes
        // throw from here.
        return new PersistentRegionalNavGraph(metadata, builder.build());
    }

    /**
     * The keys written here must match the keys decodeMetadata reads.
     */
    static CompoundTag encodeMetadata(NavGraphMetadata metadata) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("schemaVersion", metadata.schemaVersion());
        tag.m_128362_("regionId", metadata.regionId());
        tag.m_128359_("dimensionKey", metadata.dimensionKey());
        tag.m_128359_("regionSignature", metadata.regionSignature());
        tag.m_128356_("createdTick", metadata.createdTick());
        tag.m_128359_("buildMode", metadata.buildMode());
        tag.m_128405_("chunksRequested", metadata.chunksRequested());
        tag.m_128405_("chunksScanned", metadata.chunksScanned());
        tag.m_128405_("chunksMissing", metadata.chunksMissing());
        tag.m_128405_("minY", metadata.minY());
        tag.m_128405_("maxY", metadata.maxY());
        tag.m_128359_("contentHash", metadata.contentHash());
        tag.m_128356_("worldRevision", metadata.worldRevision());
        tag.m_128356_("buildGeneration", metadata.buildGeneration());
        return tag;
    }

    static NavGraphMetadata decodeMetadata(CompoundTag tag) {
        try {
            // Only regionId is required up front; the other fields are not checked for presence.
            if (tag == null || !tag.m_128403_("regionId")) {
                return null;
            }
            return new NavGraphMetadata(
                tag.m_128451_("schemaVersion"),
                tag.m_128342_("regionId"),
                tag.m_128461_("dimensionKey"),
                tag.m_128461_("regionSignature"),
                tag.m_128454_("createdTick"),
                tag.m_128461_("buildMode"),
                tag.m_128451_("chunksRequested"),
                tag.m_128451_("chunksScanned"),
                tag.m_128451_("chunksMissing"),
                tag.m_128451_("minY"),
                tag.m_128451_("maxY"),
                tag.m_128461_("contentHash"),
                tag.m_128454_("worldRevision"),
                Math.max(1L, tag.m_128454_("buildGeneration"))
            );
        } catch (Throwable ignored) {
            return null;
        }
    }
}
