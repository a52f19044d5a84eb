// Stand-in for net.minecraft.world.item.ProjectileWeaponItem (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

public class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties p) { super(p); }
}
