// Stand-in for net.minecraftforge.network.PacketDistributor (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

public class PacketDistributor<T> {
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(List::of);
    public static final PacketDistributor<Void> ALL =
        new PacketDistributor<>(v -> ServerLifecycleHooks.getCurrentServer().m_6846_().m_11314_());

    private final Function<T, List<ServerPlayer>> players;

    private PacketDistributor(Function<T, List<ServerPlayer>> players) { this.players = players; }

    public PacketDistributor.PacketTarget with(Supplier<T> arg) { return new PacketTarget(() -> players.apply(arg.get())); }
    public PacketDistributor.PacketTarget noArg() { return new PacketTarget(() -> players.apply(null)); }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) { this.players = players; }

        /**
         * Forge's PacketTarget has no such list; here it gives the recipients, computed anew on
         * each call.
         */
        public List<ServerPlayer> players() { return players.get(); }
    }
}
