/*
 * Picks candidate positions and pairs team members with them for ambush, suppression and contain
 * objectives. It uses only the lists and maps the caller supplies. Member order decides who is
 * assigned: the i-th member gets the i-th cover or exit. A member with no anchor is skipped, and
 * later pairs do not shift to fill the gap. Every assign method returns an unmodifiable map, which
 * is empty on any null input.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

/** Small deterministic assignment over precomputed facts. It does not inspect the world. */
public final class StrongpointAssignmentPlanner {
    private StrongpointAssignmentPlanner() {}
    public static List<BlockPos> shortlist(List<BlockPos> candidates, int limit,
                                           java.util.function.Predicate<BlockPos> valid) {
        if (candidates == null || valid == null) return List.of();
        // Filters, drops duplicates, sorts ascending by m_121878_ value and keeps at most five. A
        // limit of 0 or less yields an empty list, and a limit of 9 still keeps five.
        return candidates.stream().filter(valid).distinct()
                .sorted(Comparator.comparingLong(BlockPos::m_121878_)).limit(Math.max(0, Math.min(5, limit))).toList();
    }

    public static List<BlockPos> topFive(List<BlockPos> candidates, java.util.function.Predicate<BlockPos> valid) {
        return shortlist(candidates, 5, valid);
    }

    public static Map<UUID, StrongpointAssignment> assignAmbush(List<UUID> members, List<BlockPos> covers,
                                                                BlockPos watchedPoint, Map<UUID, BlockPos> anchors,
                                                                long revision) {
        if (members == null || covers == null || watchedPoint == null || anchors == null) return Map.of();
        Map<UUID, StrongpointAssignment> out = new LinkedHashMap<>();
        // Always leaves at least one member unassigned and caps the count at two. Example: four
        // members and three covers give min(2, min(3, 3)) = 2, while a single member gives 0.
        int count = Math.min(2, Math.min(covers.size(), Math.max(0, members.size() - 1)));
        for (int i = 0; i < count; i++) {
            // The anchor is only checked for presence. If it is missing, this member and its cover
            // are both skipped, and the assignment's position is the cover.
            UUID member = members.get(i); BlockPos anchor = anchors.get(member); if (anchor == null) continue;
            out.put(member, new StrongpointAssignment(member, StrongpointAssignment.Objective.AMBUSH,
                    covers.get(i), watchedPoint, 0, 0, revision));
        }
        return Map.copyOf(out);
    }

    public static Map<UUID, StrongpointAssignment> assignSuppression(List<UUID> members, List<BlockPos> covers,
                                                                     Map<UUID, BlockPos> anchors, long revision) {
        if (members == null || covers == null || anchors == null) return Map.of();
        Map<UUID, StrongpointAssignment> out = new LinkedHashMap<>();
        // Assigns up to half the members, rounded up, capped at three and at the cover count.
        // Example: five members and four covers give min(3, min(4, 3)) = 3.
        int count = Math.min(3, Math.min(covers.size(), (members.size() + 1) / 2));
        for (int i = 0; i < count; i++) {
            UUID member = members.get(i);
            BlockPos anchor = anchors.get(member);
            if (anchor == null) continue;
            // Suppression has no watched point, so that field is null.
            out.put(member, new StrongpointAssignment(member,
                    StrongpointAssignment.Objective.SUPPRESS, covers.get(i), null, 0, 0, revision));
        }
        return Map.copyOf(out);
    }

    public static Map<UUID, StrongpointAssignment> assignContain(List<UUID> members, List<BlockPos> exits,
                                                                 Map<UUID, BlockPos> anchors, long revision) {
        // Fewer than three members yields no contain plan.
        if (members == null || exits == null || anchors == null || members.size() < 3) return Map.of();
        Map<UUID, StrongpointAssignment> out = new LinkedHashMap<>();
        // One member always stays unassigned, but there is no fixed cap. Example: five members and
        // two exits assign two members.
        int count = Math.min(members.size() - 1, exits.size());
        for (int i = 0; i < count; i++) {
            UUID member = members.get(i);
            BlockPos anchor = anchors.get(member);
            if (anchor == null) continue;
            // Here the member's anchor is the position and the exit is the watched point. This is
            // the reverse of ambush, where the cover is the position.
            out.put(member, new StrongpointAssignment(member, StrongpointAssignment.Objective.CONTAIN, anchor,
                    exits.get(i), 0, 0, revision));
        }
        return Map.copyOf(out);
    }
}
