/*
 * An immutable lease that grants one team a strongpoint option for a bounded tick window, tagged
 * with a generation. The compact constructor validates the required fields and normalizes the
 * collections. withPhase rebuilds the whole record, so validation runs again on every phase
 * change. activeAt and owns let callers check that the lease is live and that a member belongs to
 * this generation.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

public record StrongpointPlanLease(UUID leaseId,int teamId,long generation,StrongpointOption option,
                                   UUID encounterPlaceId,List<UUID> assignedMemberIds,
                                   Map<UUID,Vec3> assignedAnchors,Vec3 targetArea,long startTick,
                                   long deadlineTick,StrongpointOptionPhase phase,
                                   String allowedLocalActionEnvelope,
                                   Map<UUID,StrongpointAssignment> assignments){
    public StrongpointPlanLease(UUID leaseId,int teamId,long generation,StrongpointOption option,
                                UUID encounterPlaceId,List<UUID> assignedMemberIds,
                                Map<UUID,Vec3> assignedAnchors,Vec3 targetArea,long startTick,
                                long deadlineTick,StrongpointOptionPhase phase,
                                String allowedLocalActionEnvelope){
        this(leaseId,teamId,generation,option,encounterPlaceId,assignedMemberIds,assignedAnchors,
                targetArea,startTick,deadlineTick,phase,allowedLocalActionEnvelope,Map.of());
    }
    public StrongpointPlanLease{
        if(leaseId==null||teamId<=0||generation<=0||option==null||encounterPlaceId==null
                ||targetArea==null||phase==null)throw new IllegalArgumentException("Lease fields are required");
        // Member ids are deduplicated and sorted into an unmodifiable list, so their order does
        // not depend on the order the caller passed them in.
        assignedMemberIds=assignedMemberIds==null?List.of():assignedMemberIds.stream().distinct().sorted().toList();
        assignedAnchors=assignedAnchors==null?Map.of():Map.copyOf(assignedAnchors);
        // The deadline must come strictly after the start tick; equal ticks are rejected.
        if(deadlineTick<=startTick)throw new IllegalArgumentException("Lease deadline must follow start tick");
        allowedLocalActionEnvelope=allowedLocalActionEnvelope==null?"":allowedLocalActionEnvelope;
        assignments=assignments==null?Map.of():Map.copyOf(assignments);
    }
    public boolean activeAt(long tick){
        // The lease is live until it reaches a terminal phase or passes the deadline. The deadline
        // tick itself counts, as in the machine's timeout check.
        return phase!=StrongpointOptionPhase.COMPLETE&&phase!=StrongpointOptionPhase.TERMINATED&&tick<=deadlineTick;
    }
    /**
     * The caller's expected generation must match, so a request that carries an older generation
     * fails even for a member who is listed.
     */
    public boolean owns(UUID id,long expected){return id!=null&&generation==expected&&assignedMemberIds.contains(id);}
    public StrongpointPlanLease withPhase(StrongpointOptionPhase next){
        return new StrongpointPlanLease(leaseId,teamId,generation,option,encounterPlaceId,
                assignedMemberIds,assignedAnchors,targetArea,startTick,deadlineTick,next,
                allowedLocalActionEnvelope,assignments);
    }
    public StrongpointAssignment assignment(UUID memberId){return assignments.get(memberId);}
}
