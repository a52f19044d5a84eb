// Stand-in for net.minecraft.world.level.block.Blocks (Minecraft/Forge/mod API, not the real one): called members only.
// Also the block registry (REGISTRY); ids not listed here (e.g. from structure files) become plain full blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

public class Blocks {
    public static final MappedRegistry<Block> REGISTRY = new MappedRegistry<>(
            ResourceKey.createRegistryKey(ResourceLocation.parse("minecraft:block")), ResourceLocation.parse("minecraft:air"));

    public static final Block f_50016_ = reg(new Block("minecraft:air", Shapes.empty(), false));
    public static final Block f_50069_ = full("stone");
    public static final Block f_50132_ = post("oak_fence");
    public static final Block f_50155_ = reg(new LadderBlock("minecraft:ladder"));
    public static final Block f_50222_ = full("stone_bricks");
    public static final Block f_50274_ = post("cobblestone_wall");
    public static final Block f_50375_ = full("barrier");
    public static final Block f_50440_ = full("grass_block");
    public static final Block f_50493_ = full("dirt");
    public static final Block f_50721_ = full("netherite_block");
    public static final Block f_50154_ = reg(new DoorBlock("minecraft:oak_door")); // OAK_DOOR

    private static Block full(String name) { return reg(new Block("minecraft:" + name, Shapes.block(), true)); }
    // Fences and walls collide 1.5 blocks high.
    private static Block post(String name) { return reg(new Block("minecraft:" + name, Shapes.create(new AABB(0, 0, 0, 1, 1.5, 1)), false)); }
    private static Block reg(Block b) { return REGISTRY.register(ResourceLocation.parse(b.idStandIn), b); }

    /** The block with this id ("stone" means "minecraft:stone"); unknown ids give null, or a new full block when create. */
    public static synchronized Block byIdStandIn(String id, boolean create) {
        String full = id.contains(":") ? id : "minecraft:" + id;
        Block b = REGISTRY.get(ResourceLocation.parse(full));
        if (b == null && create) {
            b = full.endsWith("air") ? new Block(full, Shapes.empty(), false)
                    : full.endsWith("_door") ? new DoorBlock(full)
                    : new Block(full, Shapes.block(), true);
            reg(b);
        }
        return b;
    }
}
