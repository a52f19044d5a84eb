/*
 * Immutable view of one team's battlefield memory in one dimension, bundling contacts, squads,
 * cover, zones, fight opportunities and strongpoint encounters, with a helper that picks the
 * strongest still-open contact.
 */
package com.weldalin.apexcore.team;

import com.weldalin.apexcore.team.strongpoint.StrongpointEncounterView;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

public record TeamBattlefieldMemorySnapshot(
        int teamId,
        String dimensionKey,
        List<EnemyContact> contacts,
        List<SquadIntel> squads,
        List<CoverMemory> cover,
        List<ZoneMemory> zones,
        List<FightOpportunity> opportunities,
        List<StrongpointEncounterView> strongpoints) {

    public TeamBattlefieldMemorySnapshot {
        // Null lists become empty and the rest are copied with List.copyOf, so later changes to
        // the caller's lists don't show here; a null element in any list makes construction throw.
        dimensionKey = dimensionKey == null ? "" : dimensionKey;
        contacts = contacts == null ? List.of() : List.copyOf(contacts);
        squads = squads == null ? List.of() : List.copyOf(squads);
        cover = cover == null ? List.of() : List.copyOf(cover);
        zones = zones == null ? List.of() : List.copyOf(zones);
        opportunities = opportunities == null ? List.of() : List.copyOf(opportunities);
        strongpoints = strongpoints == null ? List.of() : List.copyOf(strongpoints);
    }

    public TeamBattlefieldMemorySnapshot(
            int teamId,
            String dimensionKey,
            List<EnemyContact> contacts,
            List<SquadIntel> squads,
            List<CoverMemory> cover,
            List<ZoneMemory> zones,
            List<FightOpportunity> opportunities) {
        // For callers without strongpoint data, that list defaults to empty.
        this(teamId, dimensionKey, contacts, squads, cover, zones, opportunities, List.of());
    }

    public Optional<EnemyContact> bestSuspectedContact() {
        // CLEARED, CONFIRMED_DEAD and CONFIRMED_LEFT contacts are excluded, ranking is by stored
        // confidence with no decay applied here, and no qualifying contact gives an empty
        // Optional.
        return contacts.stream()
                .filter(c -> c.state() == EnemyContact.State.CONFIRMED_VISIBLE
                        || c.state() == EnemyContact.State.SUSPECTED_PRESENT
                        || c.state() == EnemyContact.State.LOST_CONTACT)
                .max(Comparator.comparingDouble(EnemyContact::confidence));
    }
}
