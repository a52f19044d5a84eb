// Stand-in for net.minecraft.world.item.Items (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Items {
    public static final Item f_41852_ = reg("air", new Item(new Item.Properties())); // AIR
    public static final Item f_42411_ = reg("bow", new BowItem(new Item.Properties()));
    public static final Item f_42717_ = reg("crossbow", new CrossbowItem(new Item.Properties())); // CROSSBOW
    /**
     * Shield and chestplate are plain Items here, not vanilla's ShieldItem and ArmorItem.
     */
    public static final Item f_42740_ = reg("shield", new Item(new Item.Properties()));
    public static final Item f_42481_ = reg("netherite_chestplate", new Item(new Item.Properties()));

    static { f_42481_.armorStandIn = 8; }

    private static Item reg(String name, Item item) {
        return BuiltInRegistries.f_257033_.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}
