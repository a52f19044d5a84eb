// Stand-in for net.minecraft.world.item.UseAnim (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.item;

public enum UseAnim {
    NONE, BOW, CROSSBOW;
}
