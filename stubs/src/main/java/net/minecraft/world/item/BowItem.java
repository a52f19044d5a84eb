// Stand-in for net.minecraft.world.item.BowItem (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties p) { super(p); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.BOW; }
}
