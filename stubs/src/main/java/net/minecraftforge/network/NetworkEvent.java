// Stand-in for net.minecraftforge.network.NetworkEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends net.minecraftforge.eventbus.api.Event {
    /** The receiving side of one packet; handlers run on that side's main thread, during its tick. */
    public static class Context {
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(ServerPlayer sender) { this.sender = sender; }

        /** Runs the work now (the handler already runs on the receiving main thread); a failure completes the future. */
        public CompletableFuture<Void> enqueueWork(Runnable r) {
            try {
                r.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LoggerFactory.getLogger(NetworkEvent.class).error("Packet work failed", e);
                return CompletableFuture.failedFuture(e);
            }
        }

        /** The player who sent a client-to-server packet; null on the client. */
        public ServerPlayer getSender() { return sender; }
        public void setPacketHandled(boolean handled) { packetHandled = handled; }
        public boolean getPacketHandled() { return packetHandled; }
    }
}
