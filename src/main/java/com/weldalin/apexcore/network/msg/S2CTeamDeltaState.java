/*
 * Server-to-client partial team update made of team ids listed as removed and teams listed as
 * upserts, each built from the Team and Member records of S2CSyncTeamState. The constructors turn
 * null lists into empty ones. encode writes removals before upserts, decode reads them in that
 * order, and handle passes the result to ClientState.updateDelta through enqueueWork. The
 * per-member layout duplicates the one in S2CSyncTeamState, so a member field change needs the
 * same edit in both classes.
 */
package com.weldalin.apexcore.network.msg;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CTeamDeltaState {
    public final java.util.List<S2CSyncTeamState.Team> upserts;
    public final java.util.List<Integer> removedTeamIds;

    /**
     * Used by decode. Non-null lists are kept by reference, and null ones are replaced with new
     * empty lists so encode can always call size().
     */
    public S2CTeamDeltaState(java.util.List<S2CSyncTeamState.Team> upserts, java.util.List<Integer> removedTeamIds) {
        this.upserts = upserts == null ? new java.util.ArrayList<>() : upserts;
        this.removedTeamIds = removedTeamIds == null ? new java.util.ArrayList<>() : removedTeamIds;
    }

    /**
     * Builds upserts from TeamManager snapshots with the same conversion as the state constructor
     * of S2CSyncTeamState: float casts for hp, maxHp and speed, and the role's name() string. A
     * null snapshot list yields no upserts.
     */
    public S2CTeamDeltaState(java.util.List<com.weldalin.apexcore.team.TeamManager.TeamSnapshot> upserts, java.util.List<Integer> removedTeamIds, boolean fromSnapshots) {
        this.upserts = new java.util.ArrayList<>();
        if (upserts != null) {
            for (com.weldalin.apexcore.team.TeamManager.TeamSnapshot s : upserts) {
                java.util.List<S2CSyncTeamState.Member> ms = new java.util.ArrayList<>();
                for (com.weldalin.apexcore.team.TeamManager.MemberInfo mi : s.members) {
                    ms.add(new S2CSyncTeamState.Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor, mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
                }
                this.upserts.add(new S2CSyncTeamState.Team(s.id, s.name, ms));
            }
        }
        this.removedTeamIds = removedTeamIds == null ? new java.util.ArrayList<>() : removedTeamIds;
    }

    public static void encode(S2CTeamDeltaState msg, FriendlyByteBuf buf) {
        // removed ids first
        buf.m_130130_(msg.removedTeamIds.size());
        // A null entry is written as 0. Example: removedTeamIds [3, null] writes the count 2, then
        // 3 and 0, and decode produces [3, 0].
        for (Integer id : msg.removedTeamIds) buf.m_130130_(id == null ? 0 : id);

        // Each upsert then follows the full-sync team layout: id, name and member count, then
        // member records in Member constructor order.
        buf.m_130130_(msg.upserts.size());
        for (S2CSyncTeamState.Team t : msg.upserts) {
            buf.m_130130_(t.id);
            buf.m_130070_(t.name);
            buf.m_130130_(t.members.size());
            for (S2CSyncTeamState.Member m : t.members) {
                buf.m_130077_(m.uuid);
                buf.m_130070_(m.name);
                buf.writeInt(m.nameColor);
                buf.writeFloat(m.hp);
                buf.writeFloat(m.maxHp);
                buf.writeBoolean(m.downed);
                buf.m_130130_(m.downedHp);
                buf.m_130130_(m.downedMaxHp);
                buf.writeFloat(m.speed);
                buf.m_130130_(m.armor);
                buf.m_130070_(m.heldItem);
                buf.m_130070_(m.role);
                buf.writeDouble(m.x);
                buf.writeDouble(m.y);
                buf.writeDouble(m.z);
                buf.m_130070_(m.dimension);
            }
        }
    }

    /**
     * Mirrors encode, reading the removed count and ids first, then the team count and teams. The
     * counts size the lists up front, so a negative count makes new ArrayList throw
     * IllegalArgumentException.
     */
    public static S2CTeamDeltaState decode(FriendlyByteBuf buf) {
        int rcount = buf.m_130242_();
        java.util.List<Integer> removed = new java.util.ArrayList<>(rcount);
        for (int i = 0; i < rcount; i++) removed.add(buf.m_130242_());
        int tcount = buf.m_130242_();
        java.util.List<S2CSyncTeamState.Team> teams = new java.util.ArrayList<>(tcount);
        for (int i = 0; i < tcount; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130277_();
            int mcount = buf.m_130242_();
            java.util.List<S2CSyncTeamState.Member> members = new java.util.ArrayList<>(mcount);
            for (int j = 0; j < mcount; j++) {
                java.util.UUID uuid = buf.m_130259_();
                String mname = buf.m_130277_();
                int nameColor = buf.readInt();
                float hp = buf.readFloat();
                float maxHp = buf.readFloat();
                boolean downed = buf.readBoolean();
                int downedHp = buf.m_130242_();
                int downedMaxHp = buf.m_130242_();
                float speed = buf.readFloat();
                int armor = buf.m_130242_();
                String held = buf.m_130277_();
                String role = buf.m_130277_();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                String dimension = buf.m_130277_();
                members.add(new S2CSyncTeamState.Member(uuid, mname, nameColor, hp, maxHp, downed, downedHp, downedMaxHp, speed, armor, held, role, x, y, z, dimension));
            }
            teams.add(new S2CSyncTeamState.Team(id, name, members));
        }
        return new S2CTeamDeltaState(teams, removed);
    }

    /**
     * The packet is marked handled at once, while updateDelta runs later from enqueueWork.
     */
    public static void handle(S2CTeamDeltaState msg, java.util.function.Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleOnClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Client-only, so the ClientState reference stays out of the common handle method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(S2CTeamDeltaState msg) {
        com.weldalin.apexcore.client.ClientState.updateDelta(msg);
    }
}
