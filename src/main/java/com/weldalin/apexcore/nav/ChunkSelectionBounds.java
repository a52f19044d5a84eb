/*
 * Holds two optional chunk corners and, once both are set, treats them as an inclusive
 * axis-aligned rectangle of chunks. With one corner set, previews, counts and containment cover
 * only that chunk; with none, they are empty. Width and height are computed as long, so the size
 * check against Integer.MAX_VALUE cannot overflow before the comparison.
 */
package com.weldalin.apexcore.nav;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public final class ChunkSelectionBounds {
    private static final int INT_LIMIT = Integer.MAX_VALUE;

    private ChunkPos pos1;
    private ChunkPos pos2;

    public ChunkPos pos1() {
        return pos1;
    }

    public ChunkPos pos2() {
        return pos2;
    }

    public void setPos1(ChunkPos pos) {
        pos1 = pos;
    }

    public void setPos2(ChunkPos pos) {
        pos2 = pos;
    }

    public void clear() {
        pos1 = null;
        pos2 = null;
    }

    public boolean isComplete() {
        return pos1 != null && pos2 != null;
    }

    public Set<ChunkPos> preview() {
        if (isComplete()) return asSet();
        if (pos1 != null) return Set.of(pos1);
        if (pos2 != null) return Set.of(pos2);
        return Set.of();
    }

    public int count(int maxExpansion) {
        if (!isComplete()) return preview().size();
        long width = (long) maxX() - minX() + 1L;
        long height = (long) maxZ() - minZ() + 1L;
        // Dividing the limit by height, rather than multiplying width by height, keeps the check
        // itself in range. For example, corners 0..9 in X and 0..4 in Z give 10 * 5 = 50.
        if (width <= 0L || height <= 0L || width > INT_LIMIT / height) {
            return Integer.MAX_VALUE;
        }
        return (int) (width * height);
    }

    public Set<ChunkPos> expand(int maxChunks) {
        int limit = Math.max(0, maxChunks);
        if (limit == 0) return Set.of();
        if (!isComplete()) return previewLimited(limit);
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        // Copies chunks in RectangularChunkSet's iteration order and stops once limit chunks are
        // taken.
        for (ChunkPos chunk : asSet()) {
            if (chunks.size() >= limit) break;
            chunks.add(chunk);
        }
        return chunks;
    }

    public Set<ChunkPos> asSet() {
        if (!isComplete()) return previewLimited(2);
        return new RectangularChunkSet(pos1.f_45578_, pos1.f_45579_, pos2.f_45578_, pos2.f_45579_);
    }

    public boolean withinIntegerLimit() {
        // An incomplete selection is within the limit whenever at least one corner exists.
        if (!isComplete()) return pos1 != null || pos2 != null;
        long width = (long) maxX() - minX() + 1L;
        long height = (long) maxZ() - minZ() + 1L;
        return width > 0L && height > 0L && width <= INT_LIMIT / height;
    }

    public boolean contains(ChunkPos pos) {
        if (pos == null) return false;
        if (!isComplete()) return preview().contains(pos);
        // Bounds are inclusive on both ends of each axis.
        return pos.f_45578_ >= minX() && pos.f_45578_ <= maxX() && pos.f_45579_ >= minZ() && pos.f_45579_ <= maxZ();
    }

    private Set<ChunkPos> previewLimited(int limit) {
        Set<ChunkPos> out = new LinkedHashSet<>();
        // pos1 is added before pos2, and equal corners are kept as a single entry.
        if (pos1 != null && out.size() < limit) out.add(pos1);
        if (pos2 != null && out.size() < limit) out.add(pos2);
        return out;
    }

    /**
     * These bound helpers need both corners set, because a null corner throws
     * NullPointerException.
     */
    public int minX() {
        return Math.min(pos1.f_45578_, pos2.f_45578_);
    }

    public int maxX() {
        return Math.max(pos1.f_45578_, pos2.f_45578_);
    }

    public int minZ() {
        return Math.min(pos1.f_45579_, pos2.f_45579_);
    }

    public int maxZ() {
        return Math.max(pos1.f_45579_, pos2.f_45579_);
    }
}
