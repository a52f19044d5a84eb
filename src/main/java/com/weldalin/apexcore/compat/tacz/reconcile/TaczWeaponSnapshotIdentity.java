/*
 * Carries what validation checks a server snapshot by; only operationKey must be non-null.
 */
package com.weldalin.apexcore.compat.tacz.reconcile;

import java.util.Objects;

public record TaczWeaponSnapshotIdentity(long requestId,
        TaczWeaponOperationKey operationKey,
        long serverRevision,
        boolean serverSnapshotValid) {
    public TaczWeaponSnapshotIdentity {
        Objects.requireNonNull(operationKey, "operationKey");
    }
}
