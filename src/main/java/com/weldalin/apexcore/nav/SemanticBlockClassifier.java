package com.weldalin.apexcore.nav;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Classifies a live BlockState. The name rules of SemanticBlockNameClassifier apply, so saved and
 * live chunks agree; a block those rules call solid but that has no collision is walked through.
 */
public final class SemanticBlockClassifier {
    /** Name lookups are cached per block, since a capture classifies every cell of a region. */
    private static final Map<Block, SemanticNavCell> BY_BLOCK = new ConcurrentHashMap<>();

    private SemanticBlockClassifier() {
    }

    public static SemanticNavCell classify(BlockState state) {
        if (state == null) return SemanticNavCell.UNKNOWN;
        if (state.m_60795_()) return SemanticNavCell.AIR;
        SemanticNavCell byName = BY_BLOCK.computeIfAbsent(state.m_60734_(), block ->
                SemanticBlockNameClassifier.classify(block.m_204297_().m_205785_().m_135782_().toString()));
        if (byName == SemanticNavCell.SOLID && !state.m_280555_()) return SemanticNavCell.AIR;
        return byName;
    }
}
