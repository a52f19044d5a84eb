/*
 * Represents an axis-aligned rectangle of chunk positions as a Set without storing any of them.
 * contains is a bounds test, the iterator computes positions row by row from an index, and the
 * size is fixed at construction. covering turns an arbitrary chunk set into a rectangle only when
 * that set fills its bounding box exactly, and otherwise returns null.
 */
package com.weldalin.apexcore.nav;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

/**
 * Lightweight immutable rectangle of chunk positions.
 */
public final class RectangularChunkSet extends AbstractSet<ChunkPos> {
    private final int minX, maxX, minZ, maxZ;
    private final long width;
    private final int size;

    /**
     * Corners may be given in any order; min and max normalize them.
     */
    public RectangularChunkSet(int x1, int z1, int x2, int z2) {
        this.minX = Math.min(x1, x2);
        this.maxX = Math.max(x1, x2);
        this.minZ = Math.min(z1, z2);
        this.maxZ = Math.max(z1, z2);
        // Computed in long so a span across the whole int range does not overflow. For example, x
        // from Integer.MIN_VALUE to Integer.MAX_VALUE gives a width of 2^32, which the check then
        // rejects.
        this.width = (long) maxX - minX + 1L;
        long height = (long) maxZ - minZ + 1L;
        // Testing width against MAX_VALUE divided by height rejects any rectangle whose area
        // exceeds int range without performing the overflowing multiplication.
        if (width <= 0L || height <= 0L || width > Integer.MAX_VALUE / height) {
            throw new IllegalArgumentException(
                    "Rectangular selection exceeds Integer.MAX_VALUE chunks");
        }
        this.size = Math.toIntExact(width * height);
    }

    public int minX() { return minX; }
    public int maxX() { return maxX; }
    public int minZ() { return minZ; }
    public int maxZ() { return maxZ; }

    public boolean intersects(
            int otherMinX,
            int otherMaxX,
            int otherMinZ,
            int otherMaxZ) {
        // Bounds are inclusive on both sides, so rectangles that share only an edge row or column
        // intersect, for example maxX 5 against otherMinX 5.
        return maxX >= otherMinX
                && minX <= otherMaxX
                && maxZ >= otherMinZ
                && minZ <= otherMaxZ;
    }

    @Override public int size() {
        return size;
    }

    @Override public boolean contains(Object value) {
        return value instanceof ChunkPos pos
                && pos.f_45578_ >= minX && pos.f_45578_ <= maxX
                && pos.f_45579_ >= minZ && pos.f_45579_ <= maxZ;
    }

    @Override public Iterator<ChunkPos> iterator() {
        return new Iterator<>() {
            private long index;
            @Override public boolean hasNext() { return index < size; }
            @Override public ChunkPos next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // X varies fastest. With minX 0, minZ 0 and width 3, index 4 gives x 1 and z 1.
                long current = index++;
                // The offset is below width, so the sum stays within minX..maxX and fits in an
                // int.
                int x = (int) (minX + (current % width));
                int z = (int) (minZ + (current / width));
                return new ChunkPos(x, z);
            }
        };
    }

    public static RectangularChunkSet covering(Set<ChunkPos> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            // Returns null for null or empty input, so callers must handle null.
            return null;
        }
        // An existing rectangle is returned as is, without scanning.
        if (chunks instanceof RectangularChunkSet rectangle) {
            return rectangle;
        }
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        for (ChunkPos chunk : chunks) {
            minX = Math.min(minX, chunk.f_45578_);
            maxX = Math.max(maxX, chunk.f_45578_);
            minZ = Math.min(minZ, chunk.f_45579_);
            maxZ = Math.max(maxZ, chunk.f_45579_);
        }
        try {
            RectangularChunkSet rectangle = new RectangularChunkSet(minX, minZ, maxX, maxZ);
            // The bounding box contains every input chunk, so equal sizes mean no cell is missing.
            // For example, {(0,0),(1,1)} has a 2 by 2 box of size 4, which differs from 2, so the
            // result is null.
            return rectangle.size() == chunks.size() && rectangle.containsAll(chunks)
                    ? rectangle
                    : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
