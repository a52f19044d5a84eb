// Stand-in for net.minecraft.world.entity.ai.attributes.Attributes (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.attributes;

/**
 * These attributes are plain objects, not entries in the attribute registry as in vanilla.
 */
public class Attributes {
    public static final Attribute f_22276_ = new Attribute("attribute.name.generic.max_health", 20, 1, 1024);
    public static final Attribute f_22279_ = new Attribute("attribute.name.generic.movement_speed", 0.7, 0, 1024);
    public static final Attribute f_22281_ = new Attribute("attribute.name.generic.attack_damage", 2, 0, 2048); // ATTACK_DAMAGE
    public static final Attribute f_22284_ = new Attribute("attribute.name.generic.armor", 0, 0, 30); // ARMOR
    public static final Attribute f_22285_ = new Attribute("attribute.name.generic.armor_toughness", 0, 0, 20); // ARMOR_TOUGHNESS
    public static final Attribute f_22277_ = new Attribute("attribute.name.generic.follow_range", 32, 0, 2048); // FOLLOW_RANGE
}
