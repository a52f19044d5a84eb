/*
 * The kinds of weapon operation an operation key can name.
 */
package com.weldalin.apexcore.compat.tacz.reconcile;

public enum TaczWeaponOperationType {
    BOLT,
    RELOAD
}
