/*
 * Adds speed and step-height bonuses to mobs that grow with sprint time, using values read by
 * reflection from the sprint mod's config class. loadConfig runs once on first use and sets
 * present only when all three settings read. applyBoost turns the sprint tick count into a
 * fraction of ticksToMax and writes the bonuses as attribute modifiers under fixed UUIDs,
 * replacing earlier ones. clearBoost removes them.
 */
package com.weldalin.apexcore.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeMod;

public final class SprintifyCompat {

    /**
     * Fixed ids let each apply replace the previous modifier instead of stacking a new one.
     */
    private static final UUID SPEED_UUID = UUID.fromString("12763c6d-3a74-4551-bd5d-fdb2e27ee6ce");
    private static final UUID STEP_UUID = UUID.fromString("0aa15353-26e2-4e85-8042-1fe4c65a8c3c");

    private static boolean triedLoad = false;
    private static boolean present = false;
    /**
     * Fallback values, used whenever the config cannot be read.
     */
    private static long ticksToMax = 100L;
    private static double maxSpeedMultiplier = 1.0;
    private static double maxStepHeight = 0.6;

    private SprintifyCompat() {}

    public static boolean isPresent() {
        if (!triedLoad) {
            loadConfig();
        }
        return present;
    }

    /**
     * Loads only on the first call; later calls keep the values read then.
     */
    public static void refreshIfNeeded() {
        if (!triedLoad) {
            loadConfig();
        }
    }

    /**
     * Nothing is applied when the config was not found. When applyStep is false or the step
     * attribute is not registered, the step modifier is removed instead.
     */
    public static void applyBoost(Mob mob, int sprintTicks, boolean applyStep) {
        if (mob == null) return;
        refreshIfNeeded();
        if (!present) return;

        double speedBonus = calcSpeedBonus(sprintTicks);
        applyModifier(mob, Attributes.f_22279_, SPEED_UUID, "SprintifySpeed",
                speedBonus, AttributeModifier.Operation.MULTIPLY_TOTAL);

        if (applyStep && hasStepAttribute()) {
            double stepBonus = calcStepBonus(sprintTicks);
            applyModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID, "SprintifyStep",
                    stepBonus, AttributeModifier.Operation.ADDITION);
        } else {
            removeModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
        }
    }

    public static void clearBoost(Mob mob) {
        if (mob == null) return;
        removeModifier(mob, Attributes.f_22279_, SPEED_UUID);
        if (hasStepAttribute()) {
            removeModifier(mob, ForgeMod.STEP_HEIGHT_ADDITION.get(), STEP_UUID);
        }
    }

    /**
     * Each config field holds an object whose get() returns a Number. present becomes true only
     * after all three reads succeed, and any failure resets every value to its fallback.
     */
    private static void loadConfig() {
        triedLoad = true;
        present = false;
        try {
            Class<?> cfg = Class.forName("net.mrqx.sprintify.SprintifyConfig");
            Field fTicks = cfg.getDeclaredField("TICKS_TO_MAX_SPEED");
            Field fSpeed = cfg.getDeclaredField("MAX_SPEED_MULTIPLIER");
            Field fStep = cfg.getDeclaredField("MAX_STEP_HEIGHT_ADDITION");
            Object ticksVal = fTicks.get(null);
            Object speedVal = fSpeed.get(null);
            Object stepVal = fStep.get(null);

            Method mGet = ticksVal.getClass().getMethod("get");
            ticksToMax = ((Number) mGet.invoke(ticksVal)).longValue();

            maxSpeedMultiplier = ((Number) speedVal.getClass().getMethod("get").invoke(speedVal)).doubleValue();
            maxStepHeight = ((Number) stepVal.getClass().getMethod("get").invoke(stepVal)).doubleValue();
            present = true;
        } catch (Throwable ignored) {
            present = false;
            ticksToMax = 100L;
            maxSpeedMultiplier = 1.0;
            maxStepHeight = 0.6;
        }
    }

    /**
     * A linear ramp capped at the maximum. With ticksToMax 100 and maxSpeedMultiplier 0.5, 50
     * ticks give 0.25 and 300 ticks give 0.5; as MULTIPLY_TOTAL, 0.25 makes the final speed 1.25
     * times its value. A non-positive ticksToMax gives no bonus.
     */
    private static double calcSpeedBonus(int sprintTicks) {
        if (ticksToMax <= 0) return 0.0D;
        double t = Math.min(1.0D, (double) sprintTicks / (double) ticksToMax);
        return maxSpeedMultiplier * t;
    }

    /**
     * Uses the same ramp for step height, which is added directly: with maxStepHeight 0.6 and
     * ticksToMax 100, 50 ticks add 0.3.
     */
    private static double calcStepBonus(int sprintTicks) {
        if (ticksToMax <= 0) return 0.0D;
        double t = Math.min(1.0D, (double) sprintTicks / (double) ticksToMax);
        return maxStepHeight * t;
    }

    private static void applyModifier(Mob mob, Attribute attr, UUID id, String name, double value,
                                     AttributeModifier.Operation op) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst == null) return;
        // Makes the same call as removeModifier first, so only the new value remains; a zero or
        // negative value leaves no modifier.
        inst.m_22120_(id);
        if (value > 0.0D) {
            inst.m_22118_(new AttributeModifier(id, name, value, op));
        }
    }

    private static void removeModifier(Mob mob, Attribute attr, UUID id) {
        AttributeInstance inst = mob.m_21051_(attr);
        if (inst == null) return;
        inst.m_22120_(id);
    }

    /**
     * Any exception while checking the registry object counts as the attribute being absent.
     */
    private static boolean hasStepAttribute() {
        try {
            return ForgeMod.STEP_HEIGHT_ADDITION.isPresent();
        } catch (Throwable ignored) {
            return false;
        }
    }
}
