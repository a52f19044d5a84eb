/*
 * Team roles with lowercase tags; fromString matches a tag ignoring case and falls back to MEMBER.
 */
package com.weldalin.apexcore.team;

public enum TeamRole {
    LEADER("leader"),
    EDGE("edge"),
    MEMBER("member"),
    DESERTER("deserter");

    public final String tag;

    TeamRole(String tag) {
        this.tag = tag;
    }

    /**
     * Null or unknown text such as "captain" yields MEMBER, so this never returns null.
     */
    public static TeamRole fromString(String s) {
        if (s == null) return MEMBER;
        for (TeamRole r : values()) {
            if (r.tag.equalsIgnoreCase(s)) return r;
        }
        return MEMBER;
    }
}
