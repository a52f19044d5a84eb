/*
 * Static checks for nav-atlas visibility: geometry is open to all, and fuller viewing needs a
 * positive team id or admin rights.
 */
package com.weldalin.apexcore.network.msg;

public final class NavAtlasAccessPolicy {

    private NavAtlasAccessPolicy() {}

    /** 几何数据对所有人开放。 */
    public static boolean canViewGeometry(int teamId, boolean hasAdminPermission) {
        return true;
    }

    public static boolean canView(int teamId, boolean hasAdminPermission) {
        return teamId > 0 || hasAdminPermission;
    }
}
