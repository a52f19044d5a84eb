// Stand-in for net.minecraft.world.item.CrossbowItem (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;

public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties p) { super(p); }
    @Override public UseAnim m_6164_(ItemStack stack) { return UseAnim.CROSSBOW; }
    /** isCharged: the stack's "Charged" flag, as vanilla stores it. */
 public static boolean m_40932_(ItemStack s) {
        CompoundTag tag = s.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }
}
