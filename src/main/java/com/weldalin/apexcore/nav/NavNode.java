package com.weldalin.apexcore.nav;

/**
 * A semantic node in the dirty-region navigation graph.
 *
 * <p>Nodes represent meaningful mobility points such as chunk portals, walkable samples,
 * climb and gap landings, and window structures.</p>
 */
public record NavNode(
        int id,
        Kind kind,
        int x,
        int y,
        int z
) {
    /**
     * The kind of mobility point a node marks, as listed in the type comment.
     */
    public enum Kind {
        CHUNK_PORTAL,
        WALKABLE_SAMPLE,
        CLIMB_LANDING,
        GAP_LANDING,
        WINDOW
    }
}
