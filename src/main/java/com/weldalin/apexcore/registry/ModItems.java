/*
 * Declares a deferred item register under the "apexcore" namespace with one entry, "team_stick",
 * whose supplier builds a TeamStickItem from default properties once the register fires.
 */
package com.weldalin.apexcore.registry;

import com.weldalin.apexcore.item.TeamStickItem;

import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> REGISTER = DeferredRegister.create(ForgeRegistries.ITEMS, "apexcore");

    public static final RegistryObject<Item> TEAM_STICK = REGISTER.register("team_stick",
            () -> new TeamStickItem(new Item.Properties()));

    private ModItems() {}
}
