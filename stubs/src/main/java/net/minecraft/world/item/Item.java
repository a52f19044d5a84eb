// Stand-in for net.minecraft.world.item.Item (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Item {
    public int armorStandIn; // armor points when worn (vanilla ArmorItem's defense)

 public Item(Item.Properties p) {}
 public ItemStack m_7968_() { return new ItemStack(this); }
    /** builtInRegistryHolder(): null until the item is registered. */
 public Holder.Reference<Item> m_204114_() { return BuiltInRegistries.f_257033_.holder(this); }
    public String m_5524_() { // getDescriptionId()
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }
    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(ItemStack)
    public UseAnim m_6164_(ItemStack stack) { return UseAnim.NONE; } // getUseAnimation(ItemStack)
    /** use (right click in the air): a plain item does nothing. */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResultHolder.m_19098_(player.m_21205_());
    }
    /** interactLivingEntity (right click on a mob): a plain item does nothing. */
    public net.minecraft.world.InteractionResult m_6880_(ItemStack stack, net.minecraft.world.entity.player.Player player, net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
    @Override public String toString() { return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_(); }
    public static class Properties {
  public Properties() {}
    }
}
