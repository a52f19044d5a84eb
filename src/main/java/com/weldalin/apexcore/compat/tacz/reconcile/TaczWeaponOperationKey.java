/*
 * Immutable identity of one weapon operation, built by the reconciliation state and matched
 * against server snapshots. The compact constructor trims both ids, turns null into empty, and
 * rejects a non-positive generation, a negative slot or a blank id.
 */
package com.weldalin.apexcore.compat.tacz.reconcile;

import java.util.Objects;
import java.util.UUID;

public record TaczWeaponOperationKey(UUID sessionId,
        long generation,
        TaczWeaponOperationType operationType,
        int selectedSlot,
        String itemId,
        String gunId) {
    public TaczWeaponOperationKey {
        Objects.requireNonNull(sessionId, "sessionId");
        Objects.requireNonNull(operationType, "operationType");
        // Ids are normalized before the emptiness check, so a whitespace-only id such as "  "
        // becomes "" and is rejected.
        itemId = normalize(itemId);
        gunId = normalize(gunId);
        if (generation <= 0) {
            throw new IllegalArgumentException("generation must be positive");
        }
        if (selectedSlot < 0) {
            throw new IllegalArgumentException("selectedSlot must be non-negative");
        }
        if (itemId.isEmpty() || gunId.isEmpty()) {
            throw new IllegalArgumentException("weapon identity must be present");
        }
    }

    /**
     * Current values are normalized the same way, so " gun " matches a stored "gun", while a null
     * current id becomes "" and never matches, because stored ids are never empty.
     */
    public boolean matchesContext(int slot, String currentItemId, String currentGunId) {
        return selectedSlot == slot
                && itemId.equals(normalize(currentItemId))
                && gunId.equals(normalize(currentGunId));
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
