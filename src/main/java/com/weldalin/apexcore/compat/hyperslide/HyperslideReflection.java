/*
 * Finds Hyperslide's variables class, capability, two boolean fields and sync method by name once,
 * and caches them in volatile statics. It then reads or writes those flags on an entity's
 * capability object. Each operation returns empty or false instead of throwing when anything is
 * missing. Each write calls the sync method afterwards when it was found.
 */
package com.weldalin.apexcore.compat.hyperslide;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/** Defensive, field-cached access to Hyperslide's capability variables. */
final class HyperslideReflection {
    private static final String VARIABLES_CLASS = "hyperslide.network.HyperslideModVariables";
    private static final String CAPABILITY_FIELD = "PLAYER_VARIABLES_CAPABILITY";
    private static final String CRAWL_FIELD = "Crawlstatefromslide";
    private static final String SLIDE_HELD_FIELD = "SlidingHeldDown";
    private static final String SYNC_METHOD = "syncPlayerVariables";

    private static volatile Capability<?> playerVariablesCapability;
    private static volatile Field crawlStateField;
    private static volatile Field slidingHeldField;
    private static volatile Method syncMethod;
    /**
     * Set after the first attempt, whether it succeeded or not, so a failed lookup is never
     * retried.
     */
    private static volatile boolean initialized;
    /**
     * Set only when the lookup throws. It is read by the debug logging in HyperslideCrawlCompat.
     */
    private static volatile Throwable lastInitializationFailure;

    private HyperslideReflection() {}

    record State(boolean crawlStateFromSlide) {}

    static Optional<State> read(Entity entity) {
        Object variables = variables(entity);
        if (variables == null || crawlStateField == null) return Optional.empty();
        try {
            return Optional.of(new State(crawlStateField.getBoolean(variables)));
        } catch (Throwable ignored) {
            return Optional.empty();
        }
    }

    static boolean setCrawl(Entity entity, boolean crawl) {
        Object variables = variables(entity);
        if (variables == null || crawlStateField == null) return false;
        try {
            crawlStateField.setBoolean(variables, crawl);
            sync(entity, variables);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean setCrawlWithoutSlide(Entity entity) {
        Object variables = variables(entity);
        // Needs both fields, while setCrawl needs only the crawl field.
        if (variables == null || crawlStateField == null || slidingHeldField == null) return false;
        try {
            crawlStateField.setBoolean(variables, true);
            // Clear the slide-held flag so only the crawl state stays active.
            slidingHeldField.setBoolean(variables, false);
            sync(entity, variables);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    static Optional<Throwable> lastInitializationFailure() {
        return Optional.ofNullable(lastInitializationFailure);
    }

    private static Object variables(Entity entity) {
        // The capability is queried with a null side. An entity without it yields null, which
        // callers turn into empty or false.
        if (entity == null || !ensureInitialized() || playerVariablesCapability == null) return null;
        try {
            LazyOptional<?> optional = entity.getCapability(playerVariablesCapability, null);
            return optional.orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static boolean ensureInitialized() {
        // Fast path without the lock. The second check inside the lock stops two threads from both
        // doing the lookup.
        if (initialized) return playerVariablesCapability != null && crawlStateField != null && slidingHeldField != null;
        synchronized (HyperslideReflection.class) {
            if (initialized) return playerVariablesCapability != null && crawlStateField != null && slidingHeldField != null;
            try {
                Class<?> variablesClass = Class.forName(VARIABLES_CLASS);
                Field capabilityField = variablesClass.getField(CAPABILITY_FIELD);
                Object capability = capabilityField.get(null);
                // Any other value leaves the capability null, and no failure is recorded.
                if (capability instanceof Capability<?> typedCapability) playerVariablesCapability = typedCapability;

                Class<?> playerVariablesClass = Class.forName(VARIABLES_CLASS + "$PlayerVariables");
                crawlStateField = playerVariablesClass.getField(CRAWL_FIELD);
                slidingHeldField = playerVariablesClass.getField(SLIDE_HELD_FIELD);
                // The sync method is looked up last. If only it is missing, the fields stay set,
                // ensureInitialized still returns true and writes work unsynced, but a failure is
                // recorded.
                syncMethod = playerVariablesClass.getMethod(SYNC_METHOD, Entity.class);
            } catch (Throwable t) {
                lastInitializationFailure = t;
            } finally {
                initialized = true;
            }
            // Success requires the capability and both fields, not the sync method.
            return playerVariablesCapability != null && crawlStateField != null && slidingHeldField != null;
        }
    }

    private static void sync(Entity entity, Object variables) {
        // Without the sync method, a write changes only the local variables object.
        if (syncMethod == null) return;
        try {
            syncMethod.invoke(variables, entity);
        } catch (Throwable ignored) {
        }
    }
}
