// Stand-in for net.minecraftforge.network.simple.SimpleChannel (Minecraft/Forge/mod API, not the real one): called members only.
// An in-process loopback: a message is encoded to bytes, queued, then decoded and handled on the receiving side's tick.
package net.minecraftforge.network.simple;

import java.util.*;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.*;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);
    private record Packet(SimpleChannel channel, byte[] bytes, ServerPlayer sender) {}

    private static final List<SimpleChannel> CHANNELS = new ArrayList<>();
    private static final Queue<Packet> TO_SERVER = new ConcurrentLinkedQueue<>();
    private static final Queue<Packet> TO_CLIENT = new ConcurrentLinkedQueue<>();
    /** The server player whose client runs in this process, or null. */
    private static volatile ServerPlayer connected;

    private final ResourceLocation name;
    private final String version;
    private final Predicate<String> clientAccepts, serverAccepts;
    private final Map<Integer, IndexedMessageCodec.MessageHandler<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, IndexedMessageCodec.MessageHandler<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        this.name = name;
        this.version = version.get();
        this.clientAccepts = clientAccepts;
        this.serverAccepts = serverAccepts;
        synchronized (CHANNELS) {
            for (SimpleChannel c : CHANNELS)
                if (c.name.equals(name)) throw new IllegalArgumentException("Network channel " + name + " already registered.");
            CHANNELS.add(this);
        }
    }

    public <M> IndexedMessageCodec.MessageHandler<M> registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (byIndex.containsKey(id)) throw new IllegalArgumentException("Duplicate message index " + id + " on " + name);
        IndexedMessageCodec.MessageHandler<M> h = new IndexedMessageCodec.MessageHandler<>(id, type, encoder, decoder, handler);
        byIndex.put(id, h);
        byType.put(type, h);
        return h;
    }

    /** Server to the targets' clients; only the connected player has one, for the others the bytes go nowhere. */
    public <M> void send(PacketDistributor.PacketTarget target, M msg) {
        for (ServerPlayer p : target.players()) {
            byte[] bytes = encode(msg);
            if (p == connected) TO_CLIENT.add(new Packet(this, bytes, null));
        }
    }

    /** Client to server, sent as the connected player. */
    public <M> void sendToServer(M msg) {
        ServerPlayer sender = connected;
        if (sender == null) throw new IllegalStateException("No client is connected");
        TO_SERVER.add(new Packet(this, encode(msg), sender));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M msg) {
        IndexedMessageCodec.MessageHandler<M> h = (IndexedMessageCodec.MessageHandler<M>) byType.get(msg.getClass());
        if (h == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf();
        buf.m_130130_(h.index);
        h.encoder.accept(msg, buf);
        return buf.toByteArray();
    }

    @SuppressWarnings("unchecked")
    private <M> void receive(byte[] bytes, ServerPlayer sender) {
        FriendlyByteBuf buf = new FriendlyByteBuf(bytes);
        int index = buf.m_130242_();
        IndexedMessageCodec.MessageHandler<M> h = (IndexedMessageCodec.MessageHandler<M>) byIndex.get(index);
        if (h == null) {
            LOGGER.error("Unknown message index {} on {}", index, name);
            return;
        }
        M msg = h.decoder.apply(buf);
        if (buf.readableBytes() > 0) LOGGER.warn("{} left {} unread bytes of {}", h.type.getSimpleName(), buf.readableBytes(), name);
        NetworkEvent.Context ctx = new NetworkEvent.Context(sender);
        h.handler.accept(msg, () -> ctx);
    }

    /** Decodes and handles the packets that arrived for one side; called from that side's tick. */
    public static void deliver(boolean toClient) {
        Queue<Packet> queue = toClient ? TO_CLIENT : TO_SERVER;
        for (Packet p; (p = queue.poll()) != null; ) {
            if (toClient && connected == null) continue;
            p.channel.receive(p.bytes, p.sender);
        }
    }

    /** A client joins as this player; refused when a channel's version is not accepted by both sides. */
    public static void connect(ServerPlayer player) {
        synchronized (CHANNELS) {
            for (SimpleChannel c : CHANNELS)
                if (!c.clientAccepts.test(c.version) || !c.serverAccepts.test(c.version))
                    throw new IllegalStateException("Channel " + c.name + " refuses version " + c.version);
        }
        connected = player;
    }

    /** The client leaves; packets still in flight are dropped. */
    public static void disconnect() {
        connected = null;
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    /** Forgets all channels, for the next game start in this process. */
    public static void reset() {
        disconnect();
        synchronized (CHANNELS) { CHANNELS.clear(); }
    }
}
