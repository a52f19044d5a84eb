package com.weldalin.apexcore.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Client-side list of the teams the local player may command (own team first, then allied mob-led
 * teams, as S2CControllableTeams sends them) and the one the order keys address.
 */
public final class TeamSelector {

    private static List<Integer> controllable = List.of();
    // 0 = none selected; orders then go to the sender's own team.
    private static int selected = 0;

    private TeamSelector() {
    }

    /**
     * Keeps the selection while the server still lists it; otherwise falls back to the first
     * (own) team, or none when the list is empty.
     */
    public static synchronized void updateControllableTeams(List<Integer> teamIds) {
        List<Integer> ids = new ArrayList<>();
        if (teamIds != null) {
            for (Integer id : teamIds) {
                if (id != null && id > 0 && !ids.contains(id)) ids.add(id);
            }
        }
        controllable = List.copyOf(ids);
        if (!controllable.contains(selected)) selected = controllable.isEmpty() ? 0 : controllable.get(0);
    }

    /** Steps to the next controllable team, wrapping around; returns the new selection. */
    public static synchronized int cycle() {
        if (controllable.isEmpty()) return selected = 0;
        int i = controllable.indexOf(selected);
        selected = controllable.get((i + 1) % controllable.size());
        return selected;
    }

    public static synchronized int getSelectedTeamId() {
        return selected;
    }

    public static synchronized List<Integer> getControllableTeams() {
        return controllable;
    }
}
