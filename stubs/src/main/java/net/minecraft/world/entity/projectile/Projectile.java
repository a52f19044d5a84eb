// Stand-in for net.minecraft.world.entity.projectile.Projectile (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.projectile;

import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
    private UUID ownerUuid;

    protected Projectile(EntityType<? extends Projectile> type, Level level) { super(type, level); }
    public void m_5602_(Entity owner) { ownerUuid = owner == null ? null : owner.m_20148_(); } // setOwner
 /**
  * Looked up only by UUID in the level; vanilla caches the owner.
  */
 public Entity m_19749_() { return m_9236_().entityByUuidStandIn(ownerUuid); }
 public void m_8119_() { super.m_8119_(); }
}
