/*
 * Reports an entity's base scale from the Pehkui mod, reaching its API only through reflection so
 * the class loads whether or not the mod is installed. getScale checks a test override first, then
 * a mod-presence flag cached on first call, then an accessor resolved once under a lock, then a
 * getScale method cached per scale-data class. Any failure along that path yields the neutral 1.0,
 * and values that are read are floored at 0.1.
 */
package com.weldalin.apexcore.ai;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.fml.ModList;

/**
 * Read-only adapter that exposes Pehkui scale information without causing
 * hard dependencies when the mod isn't present.
 */
public final class PehkuiScale {

    /**
     * Null until the first getScale call asks ModList; a throwable during that check counts as
     * absent, and the answer is then kept for later calls.
     */
    private static Boolean pehkuiPresent = null;

    /**
     * When set, getScale skips all mod lookups; the 0.1 floor still applies, so an override of 0
     * reads as 0.1.
     */
    private static Float testOverride = null;

    private static volatile Accessor accessor;

    /**
     * Stops retries after a failed resolution, so a missing API costs one failed lookup rather
     * than one per call.
     */
    private static volatile boolean accessorResolutionAttempted;

    /**
     * Keyed by the runtime class of the scale-data object; an empty Optional records a class with
     * no public getScale(float), so that class is not searched again.
     */
    private static final Map<Class<?>, Optional<Method>> SCALE_METHODS = new ConcurrentHashMap<>();

    private PehkuiScale() {}

    public static float getScale(Entity entity) {
        if (testOverride != null) {
            return Math.max(0.1f, testOverride);
        }
        if (pehkuiPresent == null) {
            try {
                // Use runtime presence for mod detection only. Binary API types are resolved reflectively.
                pehkuiPresent = ModList.get().isLoaded("pehkui");
            } catch (Throwable t) {
                pehkuiPresent = false;
            }
        }
        if (!pehkuiPresent || entity == null) return 1.0f;
        try {
            // Avoid import-time dependency; resolve via reflection so compile works even when Pehkui isn't present
            final Accessor resolved = resolveAccessor();
            if (resolved == null) return 1.0f;

            // The resolved method is invoked on the BASE scale type instance, with the entity as
            // its argument.
            Object scaleData = resolved.getScaleData.invoke(resolved.baseScaleType, entity);

            if (scaleData == null) return 1.0f;
            Optional<Method> getScaleMethod = SCALE_METHODS.computeIfAbsent(scaleData.getClass(), cls -> {
                try {
                    Method method = cls.getMethod("getScale", float.class);
                    method.setAccessible(true);
                    return Optional.of(method);
                } catch (ReflectiveOperationException ignored) {
                    return Optional.empty();
                }
            });
            if (getScaleMethod.isEmpty()) return 1.0f;
            // The result is read through Number, so any boxed numeric return works; for example,
            // 0.05 becomes 0.1 and 2.5 stays 2.5.
            float current = ((Number) getScaleMethod.get().invoke(scaleData, 1.0f)).floatValue();
            return Math.max(0.1f, current);
        } catch (Throwable ignored) {
            return 1.0f;
        }
    }

    private static Accessor resolveAccessor() {
        Accessor cached = accessor;
        // This check runs without the lock; after a failed attempt it returns null immediately.
        if (cached != null || accessorResolutionAttempted) {
            return cached;
        }
        synchronized (PehkuiScale.class) {
            // The re-check under the lock means only one thread performs the resolution.
            if (accessor != null || accessorResolutionAttempted) {
                return accessor;
            }
            // Set before trying, so a failure below still counts as an attempt.
            accessorResolutionAttempted = true;
            try {
                Class<?> scaleTypes = Class.forName("virtuoel.pehkui.api.ScaleTypes");
                Field baseField = scaleTypes.getField("BASE");
                // BASE is a static field, so it is read with a null receiver.
                Object baseScaleType = baseField.get(null);
                Method getScaleData = baseScaleType.getClass().getMethod("getScaleData", Entity.class);
                getScaleData.setAccessible(true);
                accessor = new Accessor(baseScaleType, getScaleData);
            } catch (Throwable ignored) {
                accessor = null;
            }
            return accessor;
        }
    }

    private record Accessor(Object baseScaleType, Method getScaleData) { }

    /**
     * Test/dev hook: force a specific scale value (clamped to at least 0.1f when read).
     */
    public static void setTestOverride(float scale) {
        testOverride = scale;
    }

    /**
     * Clear a previously forced test scale.
     */
    public static void clearTestOverride() {
        testOverride = null;
    }

    /**
     * Uses the same class monitor as resolveAccessor, so a reset cannot interleave with a
     * resolution in progress; pehkuiPresent is not reset.
     */
    static synchronized void clearReflectionCacheForTest() {
        accessor = null;
        accessorResolutionAttempted = false;
        SCALE_METHODS.clear();
    }
}
