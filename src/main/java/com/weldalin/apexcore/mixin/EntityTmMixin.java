package com.weldalin.apexcore.mixin;

import com.weldalin.apexcore.downed.DownedManager;
import com.weldalin.apexcore.util.ITmEntityMixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Per-entity state for ITmEntityMixin (the sliding visual), and the owner of a downed mob's own
 * movement: DownedManager caps the horizontal part of every self move (movementOwner=entity_move_self).
 */
@Mixin(Entity.class)
public abstract class EntityTmMixin implements ITmEntityMixin {
    @Unique
    private boolean tm_visualSliding;

    @Override
    public boolean tm_isVisualSliding() {
        return this.tm_visualSliding;
    }

    @Override
    public void tm_setVisualSliding(boolean sliding) {
        this.tm_visualSliding = sliding;
    }

    /**
     * Only SELF moves are capped; pushes by pistons, shulkers or players pass unchanged, and
     * clampDownedSelfMovement itself leaves mobs that are not downed alone.
     */
    @ModifyVariable(method = "move", at = @At("HEAD"), argsOnly = true)
    private Vec3 tm_clampDownedSelfMove(Vec3 delta, MoverType type) {
        if (type != MoverType.SELF || !((Object) this instanceof Mob mob)) return delta;
        return DownedManager.clampDownedSelfMovement(mob, delta);
    }
}
