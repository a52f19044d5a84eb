/*
 * Resolves Ping Wheel's location packet class, packet interface and network service by name on
 * first use, and caches them in one Access record. Every public method returns its input, null or
 * false when that lookup failed. A copy is rebuilt through the six-argument constructor from the
 * record accessors, so it keeps channel, position, sequence, dimension and author but drops the
 * entity id. forwardLocationPacket chains these steps. It strips the id only when that id names a
 * live Mob in a matching level. It sends through the given service and falls back to scanning its
 * methods. Any reflective failure gives a single warning and leaves the original packet in use.
 */
package com.weldalin.apexcore.compat.pingwheel;

import com.weldalin.apexcore.ApexCoreMod;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Reflection bridge for the optional Ping Wheel mod's
 * {@code nx.pingwheel.common.network.PingLocationS2CPacket}.
 *
 * <p>Can copy a mob ping without its tracked entity id and send packets through Ping Wheel's
 * public {@code IPlatformNetworkService}. Reflection keeps ApexCore loadable without Ping Wheel.
 */
public final class PingWheelPacketBridge {
    private static final String S2C_PACKET = "nx.pingwheel.common.network.PingLocationS2CPacket";
    private static final String PACKET_INTERFACE = "nx.pingwheel.common.network.IPacket";
    private static final String NETWORK_SERVICE = "nx.pingwheel.common.platform.IPlatformNetworkService";
    /**
     * Shared by every failure path, so the warning prints at most once.
     */
    private static final AtomicBoolean INCOMPATIBILITY_LOGGED = new AtomicBoolean(false);

    /**
     * True after the first attempt. A null access from then on means the bridge stays off.
     */
    private static volatile boolean accessChecked;
    @Nullable private static volatile Access access;

    private PingWheelPacketBridge() {}

    public static boolean isAvailable() { return access() != null; }

    public static Object coordinateOnlyMobPing(Object packet, @Nullable MinecraftServer server) {
        // Without a server the entity can't be looked up, so the packet passes through.
        if (packet == null || server == null) return packet;
        Access current = access();
        if (current == null || !current.packetClass.isInstance(packet)) return packet;

        try {
            // A null id means the ping already marks only a position.
            UUID entityId = (UUID) current.entity.invoke(packet);
            if (entityId == null) return packet;

            // The dimension int is matched against the hashCode of each level's key location in
            // findEntity.
            int dimension = (Integer) current.dimension.invoke(packet);
            Entity target = findEntity(server, entityId, dimension);
            // A target that is not found, or is not a Mob, keeps its tracked id.
            if (!(target instanceof Mob)) return packet;

            // Return a copy without the entity id; the original packet is left untouched.
            return copyWithoutTrackedEntity(packet, current);
        } catch (Throwable t) {
            warnIncompatible(t);
            return packet;
        }
    }

    /**
     * Strips the id whatever it points to, without the entity lookup.
     */
    static Object copyWithoutTrackedEntity(Object packet) {
        Access current = access();
        if (packet == null || current == null || !current.packetClass.isInstance(packet)) return packet;
        try {
            return copyWithoutTrackedEntity(packet, current);
        } catch (Throwable t) {
            warnIncompatible(t);
            return packet;
        }
    }

    public static @Nullable Object createLocationPacket(String channel, Vec3 pos, @Nullable UUID entityId,
                                                         int sequence, int dimension, UUID authorId) {
        Access current = access();
        if (current == null) return null;
        try {
            // Argument order matches the constructor resolved in access(): channel, pos, entity
            // id, sequence, dimension, author.
            return current.constructor.newInstance(channel, pos, entityId, sequence, dimension, authorId);
        } catch (Throwable t) {
            warnIncompatible(t);
            return null;
        }
    }

    public static boolean sendToClient(Object packet, ServerPlayer player) {
        if (packet == null || player == null) return false;
        Access current = access();
        // The packet must implement Ping Wheel's packet interface. It is sent through the cached
        // INSTANCE service.
        if (current == null || !current.packetInterface.isInstance(packet)) return false;
        try {
            current.sendToClient.invoke(current.networkInstance, packet, player);
            return true;
        } catch (Throwable t) {
            warnIncompatible(t);
            return false;
        }
    }

    /** Sends a packet through the given network service, optionally as a coordinate-only mob ping. */
    public static void forwardLocationPacket(Object networkService, Object packet,
                                             ServerPlayer player, boolean coordinateOnly) {
        if (networkService == null || packet == null || player == null) return;
        // If m_20194_() returns null, coordinateOnlyMobPing hands back the packet unchanged.
        Object outgoing = coordinateOnly ? coordinateOnlyMobPing(packet, player.m_20194_()) : packet;
        try {
            Access current = access();
            // Uses the cached method handle but invokes it on the service passed in, not on
            // INSTANCE.
            if (current != null && current.packetInterface.isInstance(outgoing)) {
                current.sendToClient.invoke(networkService, outgoing, player);
                return;
            }

            // Fall back to any public sendToClient(packet, player) method that accepts these arguments.
            for (Method method : networkService.getClass().getMethods()) {
                if (!method.getName().equals("sendToClient") || method.getParameterCount() != 2) continue;
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters[0].isInstance(outgoing) && parameters[1].isInstance(player)) {
                    method.invoke(networkService, outgoing, player);
                    return;
                }
            }
            // Thrown only to reach the single warning below.
            throw new NoSuchMethodException("Ping Wheel sendToClient(IPacket, ServerPlayer)");
        } catch (Throwable t) {
            warnIncompatible(t);
        }
    }

    /** Position slightly above the top of the target's bounding box, or the origin when null. */
    public static Vec3 staticMarkerPosition(LivingEntity target) {
        if (target == null) return Vec3.f_82478_;
        // Example: a bounding box top at 64.8 puts the marker at y 65.05, keeping the target's x
        // and z.
        return new Vec3(target.m_20185_(), target.m_20191_().f_82292_ + 0.25D, target.m_20189_());
    }

    private static Object copyWithoutTrackedEntity(Object packet, Access current) throws ReflectiveOperationException {
        // Unboxing and casts assume Ping Wheel's accessor return types. Every caller catches
        // Throwable.
        String channel = (String) current.channel.invoke(packet);
        Vec3 pos = (Vec3) current.pos.invoke(packet);
        int sequence = (Integer) current.sequence.invoke(packet);
        int dimension = (Integer) current.dimension.invoke(packet);
        UUID author = (UUID) current.author.invoke(packet);
        return current.constructor.newInstance(channel, pos, null, sequence, dimension, author);
    }

    private static @Nullable Entity findEntity(MinecraftServer server, UUID entityId, int dimension) {
        for (ServerLevel level : server.m_129785_()) {
            // Levels are scanned in the server's order. The first live entity with the id in a
            // level whose hash matches is returned.
            if (level.m_46472_().m_135782_().hashCode() != dimension) continue;
            Entity entity = level.m_8791_(entityId);
            // An entity that is found but fails m_6084_() is skipped, and the scan goes on.
            if (entity != null && entity.m_6084_()) return entity;
        }
        return null;
    }

    private static @Nullable Access access() {
        // Same double-checked pattern as HyperslideReflection: the lookup runs once even under
        // concurrent first calls.
        if (accessChecked) return access;
        synchronized (PingWheelPacketBridge.class) {
            if (accessChecked) return access;
            try {
                Class<?> packetClass = Class.forName(S2C_PACKET);
                Class<?> packetInterface = Class.forName(PACKET_INTERFACE);
                Class<?> networkClass = Class.forName(NETWORK_SERVICE);
                Constructor<?> constructor = packetClass.getConstructor(String.class, Vec3.class,
                    UUID.class, int.class, int.class, UUID.class);
                Field instanceField = networkClass.getField("INSTANCE");
                Object networkInstance = instanceField.get(null);
                Method sendToClient = networkClass.getMethod("sendToClient", packetInterface,
                    ServerPlayer.class);
                access = new Access(packetClass, packetInterface, constructor, packetClass.getMethod("channel"),
                    packetClass.getMethod("pos"), packetClass.getMethod("entity"),
                    packetClass.getMethod("sequence"), packetClass.getMethod("dimension"),
                    packetClass.getMethod("author"), networkInstance, sendToClient);
            } catch (ClassNotFoundException absent) {
                // Ping Wheel is optional.
                access = null;
            } catch (Throwable t) {
                // Any other failure, such as a changed constructor signature, disables the bridge
                // for good and warns once.
                access = null;
                warnIncompatible(t);
            } finally {
                accessChecked = true;
            }
            return access;
        }
    }

    private static void warnIncompatible(Throwable t) {
        if (!INCOMPATIBILITY_LOGGED.compareAndSet(false, true)) return;
        ApexCoreMod.LOGGER.warn("Ping Wheel integration is present but incompatible; keeping Ping Wheel's original packets and disabling Team Management visual forwarding: {}", t.toString());
    }

    /**
     * networkInstance is the INSTANCE value read once at lookup time.
     */
    private record Access(Class<?> packetClass, Class<?> packetInterface, Constructor<?> constructor, Method channel,
                          Method pos, Method entity, Method sequence, Method dimension, Method author,
                          Object networkInstance, Method sendToClient) {}
}
