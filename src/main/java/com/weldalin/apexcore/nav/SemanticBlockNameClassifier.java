/*
 * Maps a block registry name to a SemanticNavCell by testing the path after the namespace against
 * fixed name sets and suffixes, in a fixed order where the first match wins. That order decides
 * overlaps: hazards are tested first, doors and glass before the walk-through and partial rules,
 * and any name no rule matches falls to SOLID.
 */
package com.weldalin.apexcore.nav;

import java.util.Set;

/**
 * Classifies a block by its registry name, for block palettes read from saved chunk NBT where no
 * live BlockState exists. Unknown modded blocks count as SOLID.
 */
public final class SemanticBlockNameClassifier {
    /**
     * Tested before every suffix rule, so "soul_campfire" reads as HAZARD, not as anything a later
     * rule would give it.
     */
    private static final Set<String> HAZARDS = Set.of("lava", "fire", "soul_fire", "magma_block", "cactus",
            "campfire", "soul_campfire", "sweet_berry_bush", "wither_rose", "powder_snow", "pointed_dripstone");
    private static final Set<String> CLIMBABLE = Set.of("ladder", "vine", "scaffolding", "twisting_vines",
            "twisting_vines_plant", "weeping_vines", "weeping_vines_plant", "cave_vines", "cave_vines_plant");
    /** Blocks without a collision box: mobs walk through them. */
    private static final Set<String> WALK_THROUGH = Set.of("water", "bubble_column", "light", "grass", "tall_grass",
            "fern", "large_fern", "dead_bush", "seagrass", "tall_seagrass", "kelp", "kelp_plant", "sugar_cane",
            "torch", "soul_torch", "redstone_torch", "redstone_wire", "tripwire", "lever", "rail", "dandelion",
            "poppy", "blue_orchid", "allium", "azure_bluet", "oxeye_daisy", "cornflower", "lily_of_the_valley",
            "sunflower", "lilac", "rose_bush", "peony", "brown_mushroom", "red_mushroom", "nether_sprouts",
            "crimson_roots", "warped_roots", "structure_void", "cobweb");
    private static final Set<String> PARTIAL = Set.of("snow", "bed", "chest", "trapped_chest", "ender_chest",
            "lantern", "soul_lantern", "chain", "flower_pot", "cake", "anvil", "enchanting_table", "hopper",
            "daylight_detector", "stonecutter", "lectern", "bell", "grindstone");

    private SemanticBlockNameClassifier() {
    }

    public static SemanticNavCell classify(String blockName) {
        // Null or blank input gives UNKNOWN rather than SOLID.
        if (blockName == null || blockName.isBlank()) return SemanticNavCell.UNKNOWN;
        // The namespace is ignored, so a modded "mymod:oak_door" reads like the vanilla one.
        String path = blockName.substring(blockName.indexOf(':') + 1);
        // The "_air" suffix catches every name ending that way, not only plain "air".
        if (path.equals("air") || path.endsWith("_air")) return SemanticNavCell.AIR;
        if (HAZARDS.contains(path)) return SemanticNavCell.HAZARD;
        // "iron_trapdoor" does not end in "_door", so trapdoors fall through to the PARTIAL rule;
        // "_fence_gate" is tested here before the plain "_fence" rule below.
        if (path.endsWith("_door") || path.endsWith("_fence_gate")) return SemanticNavCell.DOOR_OR_GATE;
        // A substring test, so "glass_pane" becomes WINDOW_OR_GLASS before the "_pane" partial
        // rule is reached.
        if (path.contains("glass") || path.equals("iron_bars")) return SemanticNavCell.WINDOW_OR_GLASS;
        if (CLIMBABLE.contains(path)) return SemanticNavCell.CLIMB_SURFACE;
        // Only stairs count as slopes; slabs fall through to PARTIAL.
        if (path.endsWith("_stairs")) return SemanticNavCell.STAIR_OR_SLOPE;
        // Wall-mounted torches, signs and banners end in "_wall_*" and must not read as walls.
        if (WALK_THROUGH.contains(path) || path.endsWith("_torch") || path.endsWith("_sign")
                || path.endsWith("_banner") || path.endsWith("_button") || path.endsWith("_pressure_plate")
                || path.endsWith("_sapling") || path.endsWith("_tulip") || path.endsWith("_rail")
                || path.endsWith("_carpet") || path.endsWith("_coral_fan")
                || (path.endsWith("_roots") && !path.endsWith("mangrove_roots"))) {
            return SemanticNavCell.AIR;
        }
        // Reached only after the walk-through test, so "_wall" here never catches wall-mounted
        // torches, signs or banners.
        if (PARTIAL.contains(path) || path.endsWith("_slab") || path.endsWith("_trapdoor") || path.endsWith("_fence")
                || path.endsWith("_wall") || path.endsWith("_bed") || path.endsWith("_head") || path.endsWith("_skull")
                || path.endsWith("_pane") || path.endsWith("_candle") || path.endsWith("_pot")) {
            return SemanticNavCell.PARTIAL;
        }
        // Everything unmatched, including names the sets do not list, is treated as a full block.
        return SemanticNavCell.SOLID;
    }
}
