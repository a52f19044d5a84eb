package com.weldalin.apexcore.events;

import com.weldalin.apexcore.cortex.player.PlayerSession;
import com.weldalin.apexcore.team.strongpoint.StrongpointObservationService;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Detects TACZ gunfire events and notifies active {@link PlayerSession}s.
 * <p>
 * Detection methods:
 * <ol>
 *   <li>TACZ bullet spawn detection (AbstractBulletEntity class or registry name)</li>
 *   <li>Player right-click with TACZ gun (fallback)</li>
 * </ol>
 * <p>
 * Graceful degradation: if TACZ is not installed, the handler does nothing.
 */
@Mod.EventBusSubscriber
public final class TaczShotEventHandler {

    private static final Logger LOGGER = LogManager.getLogger("TaczShotHandler");

    // TACZ mod detection
    private static final boolean TACZ_LOADED = ModList.get().isLoaded("tacz");

    // Reflection cache for TACZ classes (loaded if TACZ is present)
    private static Class<?> taczGunFireEventClass;
    private static Class<?> taczAbstractBulletEntityClass;
    private static boolean reflectionInitialized = false;

    private static final Set<ResourceLocation> TACZ_PROJECTILE_TYPES = ConcurrentHashMap.newKeySet();

    // Shot cooldown tracking (prevent rapid-fire duplicates)
    private static final Map<UUID, Long> LAST_SHOT_TIME = new ConcurrentHashMap<>();
    /**
     * Both maps use this window: a second detection from the same shooter within 50 ms is dropped.
     * Example: shots at 0, 30 and 60 ms count at 0 and 60.
     */
    private static final long SHOT_COOLDOWN_MS = 50; // 50ms minimum between shots
    /**
     * Kept apart from LAST_SHOT_TIME so bullet spawns are rate-limited for strongpoint
     * observations without interference from right-click detections.
     */
    private static final Map<UUID, Long> LAST_AUTHORITATIVE_SHOT_TIME = new ConcurrentHashMap<>();

    static {
        // Runs once at class load. When tacz is absent both classes stay null and every handler
        // returns on TACZ_LOADED.
        if (TACZ_LOADED) {
            initReflection();
        }
    }

    /**
     * Looks up TACZ classes by name.
     */
    private static void initReflection() {
        // Each class is looked up separately so a missing one does not stop the other. The finally
        // marks init as done even if a lookup throws something other than ClassNotFoundException.
        if (reflectionInitialized) return;

        try {
            try {
                taczGunFireEventClass = Class.forName("com.tacz.guns.api.event.common.GunFireEvent");
                LOGGER.info("TACZ GunFireEvent class found - will use direct event subscription");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("TACZ GunFireEvent not found, will use fallback detection");
            }

            try {
                taczAbstractBulletEntityClass = Class.forName("com.tacz.guns.entity.AbstractBulletEntity");
                LOGGER.info("TACZ AbstractBulletEntity class found - projectile detection available");
            } catch (ClassNotFoundException e) {
                LOGGER.debug("TACZ AbstractBulletEntity not found");
            }

        } finally {
            reflectionInitialized = true;
        }
    }

    /**
     * Detects when a projectile entity is spawned - this is likely a TACZ bullet.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!TACZ_LOADED) return;
        if (event.getLevel().f_46443_) return;

        Entity entity = event.getEntity();

        // Check if this is a projectile that could be a TACZ bullet
        if (entity instanceof Projectile projectile) {

            // Try to detect if this is a TACZ bullet
            if (isTaczBullet(projectile)) {
                // Get the shooter (owner)
                Entity owner = projectile.m_19749_();
                // Only living owners count; a bullet with no owner or a non-living owner is
                // ignored. Spawns pass true, unlike right-clicks.
                if (owner instanceof LivingEntity shooter) {
                    onLivingShot(shooter, true);
                }
            }
        }
    }

    /**
     * Detects player right-click with a TACZ gun in hand.
     * This is the fallback method for when projectile detection doesn't work.
     */
    @SubscribeEvent
    public static void onPlayerRightClick(PlayerInteractEvent.RightClickItem event) {
        if (!TACZ_LOADED) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (event.getLevel().f_46443_) return;

        // Check if the item being used is a TACZ gun
        if (isHoldingTaczGun(player)) {
            // Right-clicks pass false: they feed session shot counts under the shared 50 ms limit
            // but never strongpoint observations.
            onLivingShot(player, false);
        }
    }

    /**
     * Checks if an entity is a TACZ bullet projectile.
     */
    private static boolean isTaczBullet(Projectile projectile) {
        // If we found the real TACZ class, use it
        if (taczAbstractBulletEntityClass != null) {
            // When the bullet base class was found, it alone decides; the registry-name check runs
            // only if that lookup failed.
            return taczAbstractBulletEntityClass.isInstance(projectile);
        }

        // Fallback: check registry name
        ResourceLocation entityType = ForgeRegistries.ENTITY_TYPES.getKey(projectile.m_6095_());
        if (entityType == null) return false;

        String namespace = entityType.m_135827_();
        String path = entityType.m_135815_();

        return "tacz".equals(namespace) && (path.contains("bullet") || path.contains("projectile"));
    }

    /**
     * Checks if the player is holding a TACZ gun.
     */
    private static boolean isHoldingTaczGun(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        if (stack.m_41619_()) return false;

        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (itemId == null) return false;

        // Matches on namespace alone: any main-hand item registered under tacz passes.
        return "tacz".equals(itemId.m_135827_());
    }

    /**
     * Called when a living entity shoots (detected via projectile spawn or interaction).
     */
    private static void onLivingShot(LivingEntity shooter, boolean authoritativeProjectile) {
        long now = System.currentTimeMillis();
        UUID playerId = shooter.m_20148_();

        // This check runs before the shared limit, so a bullet spawn can reach strongpoints even
        // when the shared limit drops it below.
        if (authoritativeProjectile) {
            Long lastAuthoritative = LAST_AUTHORITATIVE_SHOT_TIME.get(playerId);
            if (lastAuthoritative == null || (now - lastAuthoritative) >= SHOT_COOLDOWN_MS) {
                LAST_AUTHORITATIVE_SHOT_TIME.put(playerId, now);
                if (shooter.m_9236_() instanceof ServerLevel serverLevel) {
                    StrongpointObservationService.recordVisibleShot(serverLevel, shooter);
                }
            }
        }

        // Rate limit to prevent duplicate detections.
        Long lastShot = LAST_SHOT_TIME.get(playerId);

        // Projectile and right-click detections share this timestamp, so within 50 ms only the
        // first of them reaches the session.
        if (lastShot != null && (now - lastShot) < SHOT_COOLDOWN_MS) {
            return; // Too soon after last shot
        }

        LAST_SHOT_TIME.put(playerId, now);

        // If this is a tracked player, notify their session
        if (shooter instanceof ServerPlayer player) {
            var session = PlayerSession.get(playerId);
            if (session != null) {
                session.onShotFired();
                LOGGER.debug("Detected shot from player {} (session active)", player.m_6302_());
            }
        }
    }

    /**
     * Clears rate limiting caches and strongpoint observations.
     */
    public static void cleanup() {
        // Both maps gain one entry per distinct shooter UUID and shrink only here.
        LAST_SHOT_TIME.clear();
        LAST_AUTHORITATIVE_SHOT_TIME.clear();
        StrongpointObservationService.clear();
    }
}
