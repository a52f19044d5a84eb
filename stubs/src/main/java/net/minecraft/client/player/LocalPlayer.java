// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft API, not the real one): the in-process client's player.
// It is the joined ServerPlayer seen from the client: same profile, UUID and entity id, its items, and each client
// tick its position, look, motion, pose, health and game mode, plus the messages the server sent it.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    private final ServerPlayer serverPlayer;
    private int messagesSeen;

    public LocalPlayer(ClientLevel level, ServerPlayer serverPlayer) {
        super(level, serverPlayer.m_36316_());
        this.serverPlayer = serverPlayer;
        messagesSeen = serverPlayer.messagesStandIn.size();
        mirror();
    }

    public ServerPlayer serverPlayerStandIn() { return serverPlayer; }

    // Copies the server player's state; messages it got since the last call reach the client's chat.
    public void mirror() {
        Vec3 p = serverPlayer.m_20182_();
        m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
        m_146922_(serverPlayer.m_146908_());
        m_146926_(serverPlayer.m_146909_());
        m_20256_(serverPlayer.m_20184_());
        m_20124_(serverPlayer.m_20089_());
        m_6858_(serverPlayer.m_20142_());
        m_21153_(serverPlayer.m_21223_());
        setGameModeStandIn(serverPlayer.m_5833_() ? 3 : serverPlayer.m_7500_() ? 1 : 0);
        while (messagesSeen < serverPlayer.messagesStandIn.size()) {
            Minecraft.m_91087_().receiveChat(serverPlayer.messagesStandIn.get(messagesSeen++).getString());
        }
    }

    @Override public int m_19879_() { return serverPlayer.m_19879_(); }
    @Override public Inventory m_150109_() { return serverPlayer.m_150109_(); }
    @Override public ItemStack m_6844_(EquipmentSlot slot) { return serverPlayer.m_6844_(slot); }

    // displayClientMessage: shown by this client.
    @Override
    public void m_5661_(Component msg, boolean actionBar) { Minecraft.m_91087_().showMessage(msg.getString(), actionBar); }
}
