/*
 * Carries the full team roster from server to client. The first constructor flattens a
 * TeamManager.TeamState into Team and Member records, and encode writes them as a count-prefixed
 * tree of teams and then members. decode rebuilds the same tree and wraps it with the list
 * constructor, and handle defers ClientState.updateSync through enqueueWork. The member field
 * order used by encode, decode and the Member constructor must stay identical, and
 * S2CTeamDeltaState repeats the same layout.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.team.TeamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkEvent;

public class S2CSyncTeamState {
    /**
     * One team entry, holding its id, its name and its members list, which is stored exactly as
     * passed in.
     */
    public static class Team {
        public final int id;
        public final String name;
        public final List<Member> members;
        public Team(int id, String name, List<Member> members) { this.id = id; this.name = name; this.members = members; }
    }
    /**
     * Per-member status sent to the client. The constructor takes speed after downedMaxHp rather
     * than in field declaration order, and both encode and decode follow that constructor order.
     */
    public static class Member {
        public final UUID uuid;
        public final String name;
        public final int nameColor;
        public final float hp;
        public final float maxHp;
        public final float speed;
        public final boolean downed;
        public final int downedHp;
        public final int downedMaxHp;
        public final int armor;
        public final String heldItem;
        public final String role;
        public final double x;
        public final double y;
        public final double z;
        public final String dimension;
        public Member(UUID uuid, String name, int nameColor, float hp, float maxHp, boolean downed, int downedHp, int downedMaxHp, float speed, int armor, String heldItem, String role, double x, double y, double z, String dimension) {
            this.uuid = uuid; this.name = name; this.nameColor = nameColor; this.hp = hp; this.maxHp = maxHp; this.downed = downed; this.downedHp = downedHp; this.downedMaxHp = downedMaxHp; this.speed = speed; this.armor = armor; this.heldItem = heldItem; this.role = role; this.x = x; this.y = y; this.z = z; this.dimension = dimension;
        }
    }

    public final List<Team> teams;
    /**
     * Builds the roster from the server state. hp, maxHp and speed are narrowed with (float)
     * casts, and role is sent as its name() string, so the client receives a string rather than
     * the role type.
     */
    public S2CSyncTeamState(TeamManager.TeamState state) {
        this.teams = new ArrayList<>();
        for (TeamManager.TeamSnapshot s : state.teams) {
            List<Member> ms = new ArrayList<>();
            for (TeamManager.MemberInfo mi : s.members) {
                ms.add(new Member(mi.uuid, mi.name, mi.nameColor, (float) mi.hp, (float) mi.maxHp, mi.downed, mi.downedHp, mi.downedMaxHp, (float) mi.speed, mi.armor, mi.heldItem, mi.role.name(), mi.x, mi.y, mi.z, mi.dimensionId));
            }
            this.teams.add(new Team(s.id, s.name, ms));
        }
    }
    /**
     * Used by decode; it keeps the given list reference as the teams field.
     */
    public S2CSyncTeamState(List<Team> teams) { this.teams = teams; }

    /**
     * Example: two teams, the first with three members and the second with none, write the count
     * 2, then id, name, 3 and three member records, then id, name and 0 with no member records.
     */
    public static void encode(S2CSyncTeamState msg, FriendlyByteBuf buf) {
        buf.m_130130_(msg.teams.size());
        for (Team t : msg.teams) {
            buf.m_130130_(t.id);
            buf.m_130070_(t.name);
            buf.m_130130_(t.members.size());
            for (Member m : t.members) {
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
     * Reads fields in exactly the order encode wrote them, pairing each write call with its read
     * call. A mismatch in order shifts every later field. The counts size the lists up front, so a
     * negative count makes new ArrayList throw IllegalArgumentException.
     */
    public static S2CSyncTeamState decode(FriendlyByteBuf buf) {
        int tcount = buf.m_130242_();
        List<Team> teams = new ArrayList<>(tcount);
        for (int i = 0; i < tcount; i++) {
            int id = buf.m_130242_();
            String name = buf.m_130277_();
            int mcount = buf.m_130242_();
            List<Member> members = new ArrayList<>(mcount);
            for (int j = 0; j < mcount; j++) {
                UUID uuid = buf.m_130259_();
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
                members.add(new Member(uuid, mname, nameColor, hp, maxHp, downed, downedHp, downedMaxHp, speed, armor, held, role, x, y, z, dimension));
            }
            teams.add(new Team(id, name, members));
        }
        return new S2CSyncTeamState(teams);
    }

    /**
     * Marks the packet handled right away, while the actual update runs later from enqueueWork.
     */
    public static void handle(S2CSyncTeamState msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ctx.enqueueWork(() -> handleOnClient(msg));
        ctx.setPacketHandled(true);
    }

    /**
     * Kept separate and marked client-only, so the ClientState reference is reached only through
     * this method.
     */
    @OnlyIn(Dist.CLIENT)
    private static void handleOnClient(S2CSyncTeamState msg) {
        ClientState.updateSync(msg);
    }
}
