/*
 * Sends the client its controllable team ids as a count followed by each id, then replaces the
 * client selector's list on the main thread.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.TeamSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server → Client: sends the list of team IDs this player can control.
 */
public class S2CControllableTeams {

    public final List<Integer> teamIds;

    public S2CControllableTeams(List<Integer> teamIds) {
        this.teamIds = teamIds;
    }

    public static void encode(S2CControllableTeams msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teamIds.size());
        // Each Integer is unboxed for writing, so a null entry in the list would throw here.
        for (Integer id : msg.teamIds) {
            buf.m_130130_(id);
        }
    }

    public static S2CControllableTeams decode(FriendlyByteBuf buf) {
        // The count comes first, so an empty list is just a zero count and decodes to an empty
        // list.
        int size = buf.m_130242_();
        List<Integer> ids = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ids.add(buf.m_130242_());
        }
        return new S2CControllableTeams(ids);
    }

    public static void handle(S2CControllableTeams msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        // The update is deferred to the main thread so the selector is not touched from the
        // network thread.
        ctx.enqueueWork(() -> TeamSelector.updateControllableTeams(msg.teamIds));
        ctx.setPacketHandled(true);
    }
}
