// Stand-in for net.minecraft.world.damagesource.DamageSource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.damagesource;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causing, direct;

    /** msgId as vanilla's damage type message id ("mob", "player", "arrow", "genericKill"). */
    public DamageSource(String msgId, Entity causing, Entity direct) {
        this.msgId = msgId;
        this.causing = causing;
        this.direct = direct;
    }
 public Entity m_7639_() { return causing; }
 public Entity m_7640_() { return direct; }
 public String m_19385_() { return msgId; }
    /** is(tag): of the stand-in's damage types, only genericKill bypasses armor. */
    public boolean m_269533_(TagKey<DamageType> tag) { return tag == DamageTypeTags.f_268490_ && msgId.equals("genericKill"); }
    @Override public String toString() { return "DamageSource (" + msgId + ")"; }
}
