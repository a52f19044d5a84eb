/*
 * Draws one team's roster from the state last synced into ClientState and turns clicks into
 * requests to the server. team() is re-run on every draw, click and action, so the shown team
 * follows the arrow pick in teamId first, then the player's own team, then the TeamSelector
 * choice, then the first synced team. A row click stores that member's UUID in selectedMember, and
 * the role buttons and Rename then send C2SChangeRole or C2SRenameTeam for the shown team. The
 * screen never edits the roster itself; it redraws whatever ClientState holds.
 */
package com.weldalin.apexcore.client.gui;

import com.weldalin.apexcore.client.ClientState;
import com.weldalin.apexcore.client.ClientTeamDisplayUtil;
import com.weldalin.apexcore.client.ClientTeamView;
import com.weldalin.apexcore.client.TeamSelector;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.C2SChangeRole;
import com.weldalin.apexcore.network.msg.C2SRenameTeam;
import com.weldalin.apexcore.network.msg.S2CSyncTeamState;
import com.weldalin.apexcore.team.TeamRole;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Team roster from the synced state. Click a member row, then a role button, to change its role;
 * type a name and press Rename (or Enter) to rename the team. The server decides who may do either.
 */
public class TeamManagementScreen extends Screen {
    private static final int PANEL_WIDTH = 360;
    /**
     * Rows and hit-testing share these two values: the column headers sit at ROWS_TOP - ROW_HEIGHT
     * = 88, and row i is drawn at 100 + 12 * i, so row 2 starts at y = 124.
     */
    private static final int ROWS_TOP = 100;
    private static final int ROW_HEIGHT = 12;
    // DESERTER is set by the flee logic only, so it is not offered here.
    private static final TeamRole[] ASSIGNABLE = {TeamRole.LEADER, TeamRole.EDGE, TeamRole.MEMBER};

    private EditBox nameBox;
    private int left;
    /**
     * Stays 0 until an arrow is pressed; team() skips ids of 0, so 0 means no arrow pick.
     */
    private int teamId;
    /**
     * Kept as a UUID rather than a row index, so the highlight stays on the same member when a
     * resync reorders the roster.
     */
    private UUID selectedMember;

    public TeamManagementScreen() {
        super(Component.m_237113_("Team Management"));
    }

    @Override
    protected void m_7856_() {
        // Centres the 360-wide panel; every widget and text column is placed relative to this x.
        left = (this.f_96543_ - PANEL_WIDTH) / 2;
        // Teams other than one's own are listed only for operators; the arrows step through them.
        this.m_142416_(Button.m_253074_(Component.m_237113_("<"), button -> switchTeam(-1))
                .m_252987_(left, 30, 20, 20).m_253136_());
        this.m_142416_(Button.m_253074_(Component.m_237113_(">"), button -> switchTeam(1))
                .m_252987_(left + PANEL_WIDTH - 20, 30, 20, 20).m_253136_());

        this.nameBox = new EditBox(this.f_96547_, left, 66, 240, 18, Component.m_237113_("Team name"));
        this.m_142416_(this.nameBox);
        this.m_142416_(Button.m_253074_(Component.m_237113_("Rename"), button -> rename())
                .m_252987_(left + 250, 65, 110, 20).m_253136_());

        // The role buttons sit 80 apart from left (LEADER at left, EDGE at left + 80, MEMBER at
        // left + 160), and Close is right-aligned at left + 290.
        int y = this.f_96544_ - 40;
        for (int i = 0; i < ASSIGNABLE.length; i++) {
            // Copied into a per-iteration local so each button's lambda sends its own role.
            TeamRole role = ASSIGNABLE[i];
            this.m_142416_(Button.m_253074_(Component.m_237113_(role.name()), button -> changeRole(role))
                    .m_252987_(left + i * 80, y, 74, 20).m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("Close"), button -> m_7379_())
                .m_252987_(left + PANEL_WIDTH - 70, y, 70, 20).m_253136_());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // The roster requested on open may arrive after init; re-ask every 2 s while none is here.
        if (this.f_96541_ != null && this.f_96541_.f_91073_ != null) {
            ClientTeamView.requestSyncIfMissing(this.f_96541_.f_91073_.m_46467_());
        }
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float partialTicks) {
        this.m_280273_(gg);
        gg.m_280137_(this.f_96547_, this.f_96539_.getString(), this.f_96543_ / 2, 12, 0xFFD700);
        S2CSyncTeamState.Team team = team();
        if (team == null) {
            // A null sync means no data has arrived yet; a sync that exists with no team to show
            // means the synced team list is empty.
            gg.m_280137_(this.f_96547_, ClientState.get() == null ? "Waiting for team data..." : "You are not in a team",
                    this.f_96543_ / 2, 36, 0xAAAAAA);
        } else {
            gg.m_280137_(this.f_96547_, team.name + " (#" + team.id + ")  " + team.members.size() + " members  Task: "
                    + ClientTeamDisplayUtil.currentTask(this.f_96541_.f_91074_, team.id), this.f_96543_ / 2, 36, 0xFFFFFF);
            gg.m_280056_(this.f_96547_, "New team name", left, 56, 0xCCCCCC, false);
            gg.m_280056_(this.f_96547_, "Name", left + 4, ROWS_TOP - ROW_HEIGHT, 0xCCCCCC, false);
            gg.m_280056_(this.f_96547_, "Role", left + 170, ROWS_TOP - ROW_HEIGHT, 0xCCCCCC, false);
            gg.m_280056_(this.f_96547_, "Health", left + 240, ROWS_TOP - ROW_HEIGHT, 0xCCCCCC, false);
            List<S2CSyncTeamState.Member> members = team.members;
            // Stops at whichever is smaller, the member count or the rows that fit, so extra
            // members are simply not drawn.
            for (int i = 0; i < members.size() && i < visibleRows(); i++) {
                S2CSyncTeamState.Member m = members.get(i);
                int y = ROWS_TOP + i * ROW_HEIGHT;
                if (m.uuid.equals(selectedMember)) {
                    gg.m_280509_(left, y - 1, left + PANEL_WIDTH, y + ROW_HEIGHT - 1, 0x80406090);
                }
                String name = m.name == null || m.name.isEmpty() ? ClientTeamView.memberName(m.uuid) : m.name;
                // A colour of 0 is treated as unset and drawn white.
                gg.m_280056_(this.f_96547_, name, left + 4, y, m.nameColor == 0 ? 0xFFFFFF : m.nameColor, false);
                gg.m_280056_(this.f_96547_, ClientTeamDisplayUtil.parseRole(m.role).name(), left + 170, y, 0xFFFFFF, false);
                // Guards the division: hp 10 of maxHp 20 gives 0.5 for healthColor, and a maxHp of
                // 0 gives 0 instead of dividing by zero.
                float pct = m.maxHp > 0.0F ? m.hp / m.maxHp : 0.0F;
                String health = m.downed ? "DOWNED " + m.downedHp + "/" + m.downedMaxHp
                        : Math.round(m.hp) + "/" + Math.round(m.maxHp);
                gg.m_280056_(this.f_96547_, health, left + 240, y,
                        m.downed ? 0xFFFF5555 : ClientTeamDisplayUtil.healthColor(pct), false);
            }
            String hint = selectedMember == null ? "Click a member, then a role"
                    : "Selected: " + ClientTeamView.memberName(selectedMember);
            gg.m_280056_(this.f_96547_, hint, left, this.f_96544_ - 54, 0xCCCCCC, false);
        }
        // Drawn after the panel text so the widgets appear on top of it.
        super.m_88315_(gg, mouseX, mouseY, partialTicks);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        S2CSyncTeamState.Team team = team();
        // The hit area starts one pixel above ROWS_TOP to match the highlight drawn at y - 1.
        if (button == 0 && team != null && mouseX >= left && mouseX < left + PANEL_WIDTH && mouseY >= ROWS_TOP - 1) {
            // Same offset as the highlight: mouseY 111.5 gives (111.5 - 100 + 1) / 12 = 1.04, so
            // row 1.
            int row = (int) ((mouseY - ROWS_TOP + 1) / ROW_HEIGHT);
            // Also bounded by visibleRows, so clicks below the last drawn row never select an
            // undrawn member.
            if (row < team.members.size() && row < visibleRows()) {
                selectedMember = team.members.get(row).uuid;
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter in the name box submits the rename.
        if (keyCode == 257 && nameBox != null && nameBox.m_93696_()) {
            rename();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private int visibleRows() {
        // Keeps 60 pixels at the bottom for the hint and role buttons; a height of 240 gives (240
        // - 60 - 100) / 12 = 6 rows, and very short screens give 0 instead of a negative count.
        return Math.max(0, (this.f_96544_ - 60 - ROWS_TOP) / ROW_HEIGHT);
    }

    /** The shown team: the one picked with the arrows, else the own team, the selected team, the first listed. */
    private S2CSyncTeamState.Team team() {
        S2CSyncTeamState sync = ClientState.get();
        if (sync == null || sync.teams.isEmpty()) return null;
        int own = this.f_96541_ != null && this.f_96541_.f_91074_ != null
                ? ClientTeamView.teamId(this.f_96541_.f_91074_.m_20148_()) : 0;
        // Order of preference; the id > 0 check in the loop skips unset entries, so an own team of
        // 0 falls through to the TeamSelector choice.
        int[] preferred = {teamId, own, TeamSelector.getSelectedTeamId()};
        for (int id : preferred) {
            for (S2CSyncTeamState.Team t : sync.teams) {
                if (id > 0 && t.id == id) return t;
            }
        }
        // Reached when none of the preferred ids is in the sync, so a player in no team still sees
        // some team.
        return sync.teams.get(0);
    }

    private void switchTeam(int step) {
        S2CSyncTeamState sync = ClientState.get();
        S2CSyncTeamState.Team current = team();
        if (sync == null || current == null) return;
        int n = sync.teams.size();
        // floorMod wraps both ways: from index 0 with step -1 and 3 teams it lands on index 2. The
        // member selection is cleared because it belonged to the previous team.
        teamId = sync.teams.get(Math.floorMod(sync.teams.indexOf(current) + step, n)).id;
        selectedMember = null;
    }

    private void rename() {
        S2CSyncTeamState.Team team = team();
        // Trimmed so a name of only spaces counts as empty and is refused locally.
        String name = nameBox.m_94155_().trim();
        if (team == null || name.isEmpty()) {
            showLocalMessage("Type a new team name first");
            return;
        }
        NetworkHandler.sendToServer(new C2SRenameTeam(team.id, name));
        // Cleared as soon as the request is sent; the new name shows only when the server syncs it
        // back.
        nameBox.m_94144_("");
    }

    private void changeRole(TeamRole role) {
        S2CSyncTeamState.Team team = team();
        if (team == null || selectedMember == null) {
            showLocalMessage("Select a member first");
            return;
        }
        // The role goes by its tag, which TeamRole.fromString reads back on the server.
        NetworkHandler.sendToServer(new C2SChangeRole(selectedMember, team.id, role.tag));
    }

    private void showLocalMessage(String message) {
        // Shown in the local player's chat only; nothing is sent to the server.
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(message), false);
    }
}
