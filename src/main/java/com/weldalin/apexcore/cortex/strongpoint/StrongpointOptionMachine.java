/*
 * Advances a strongpoint plan lease by one step per update call. Given the lease's option and
 * current phase plus one tick of Signals, it returns a Transition that names the next phase or a
 * termination reason. Global aborts are checked first in a fixed priority order. Then the option's
 * own routine checks its preconditions before it looks at the phase. The machine keeps no state,
 * so progress happens only if the caller stores the returned phase back into the lease, for
 * example through withPhase.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public final class StrongpointOptionMachine {
    private StrongpointOptionMachine() {}

    /**
     * The checks run in priority order, so when several signals fire the first one wins: a player
     * order beats safety preemption, which beats world invalidation, and so on. Timeout is tested
     * after confidence, so a lease that has both expired and lost confidence reports
     * LOST_CONFIDENCE.
     */
    public static Transition update(StrongpointPlanLease lease,Signals s,long tick){
        if(lease==null||s==null)return Transition.terminated(StrongpointTerminationReason.EXECUTOR_FAULT);
        if(s.playerOrder())return Transition.terminated(StrongpointTerminationReason.PLAYER_ORDER);
        if(s.safetyPreempted())return Transition.terminated(StrongpointTerminationReason.SAFETY_PREEMPTION);
        if(s.worldInvalidated())return Transition.terminated(StrongpointTerminationReason.WORLD_INVALIDATED);
        if(s.destinationUnloaded())return Transition.terminated(StrongpointTerminationReason.DESTINATION_UNLOADED);
        // Confidence under 0.4 aborts every option except DISENGAGE, so a retreat keeps running at
        // low confidence. For example, 0.35 on CONTAIN terminates, but on DISENGAGE it continues.
        if(s.confidence()<.4 && lease.option()!=StrongpointOption.DISENGAGE)return Transition.terminated(StrongpointTerminationReason.LOST_CONFIDENCE);
        // The test is strictly greater, so an update on the deadline tick itself still runs; this
        // matches the lease's activeAt, which uses tick<=deadlineTick.
        if(tick>lease.deadlineTick())return Transition.terminated(StrongpointTerminationReason.VALID_TIMEOUT);
        return switch(lease.option()){
            case AMBUSH->ambush(lease.phase(),s);
            case OBSERVE->observe(lease.phase(),s);
            case CONTAIN->contain(lease.phase(),s);
            case SUPPRESS->suppress(lease.phase(),s);
            case DISENGAGE->disengage(lease.phase(),s);
            // Any option that has no routine here is reported as an executor fault.
            default->Transition.terminated(StrongpointTerminationReason.EXECUTOR_FAULT);
        };
    }

    /**
     * Anchor validity and a safe lane are rechecked on every call in any phase, so losing either
     * one mid-ambush ends it. MOVE and HIDE both wait on assignedReady, so a team that stays ready
     * passes through both on consecutive calls.
     */
    private static Transition ambush(StrongpointOptionPhase phase,Signals s){
        if(!s.anchorValid()||!s.safeLane())return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        return switch(phase){
            case ACQUIRE->Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.HIDE):Transition.stay(phase);
            case HIDE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.SYNCHRONIZE):Transition.stay(phase);
            case SYNCHRONIZE->s.freshQualifyingObservation()?Transition.advance(StrongpointOptionPhase.ASSESS):Transition.stay(phase);
            case ASSESS->Transition.completed();
            // Phases outside this option's sequence are returned unchanged with no termination;
            // the other routines do the same.
            default->Transition.stay(phase);
        };
    }

    private static Transition observe(StrongpointOptionPhase phase,Signals s){
        if(!s.anchorValid())return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        return switch(phase){
            case ACQUIRE->Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.WATCH):Transition.stay(phase);
            // A fresh observation or at least 60 ticks of visual clearance finishes observing: 59
            // ticks stays in WATCH and 60 completes. This option has no ASSESS step.
            case WATCH->s.freshQualifyingObservation()||s.visualClearanceTicks()>=60?Transition.completed():Transition.stay(phase);
            default->Transition.stay(phase);
        };
    }

    private static Transition contain(StrongpointOptionPhase phase,Signals s){
        if(!s.anchorValid())return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        return switch(phase){
            case ACQUIRE->Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.GUARD):Transition.stay(phase);
            // GUARD moves on after a fresh observation or 100 quiet ticks, and completion then
            // comes on the next call from ASSESS.
            case GUARD->s.freshQualifyingObservation()||s.quietTicks()>=100?Transition.advance(StrongpointOptionPhase.ASSESS):Transition.stay(phase);
            case ASSESS->Transition.completed();
            default->Transition.stay(phase);
        };
    }

    private static Transition suppress(StrongpointOptionPhase phase,Signals s){
        // Ranged capability is checked before the anchor, so a team that lacks both reports
        // NO_RANGED_CAPABILITY.
        if(!s.rangedCapability())return Transition.terminated(StrongpointTerminationReason.NO_RANGED_CAPABILITY);
        if(!s.anchorValid()||!s.safeLane())return Transition.terminated(StrongpointTerminationReason.NO_VALID_ANCHOR);
        return switch(phase){
            case ACQUIRE->Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.ESTABLISH):Transition.stay(phase);
            case ESTABLISH->s.assignedReady()?Transition.advance(StrongpointOptionPhase.FIRE_BURSTS):Transition.stay(phase);
            // Any positive burst allowance moves FIRE_BURSTS to ASSESS, and zero holds. Negative
            // values were already floored to zero in Signals.
            case FIRE_BURSTS->s.permittedBursts()>0?Transition.advance(StrongpointOptionPhase.ASSESS):Transition.stay(phase);
            // Unlike CONTAIN's ASSESS, this one waits for 100 quiet ticks before it completes.
            case ASSESS->s.quietTicks()>=100?Transition.completed():Transition.stay(phase);
            default->Transition.stay(phase);
        };
    }

    /**
     * The retreat starts at FORM rather than ACQUIRE and ignores the anchor and lane signals; only
     * an unreachable fallback aborts it here.
     */
    private static Transition disengage(StrongpointOptionPhase phase,Signals s){
        if(!s.fallbackReachable())return Transition.terminated(StrongpointTerminationReason.NO_SAFE_FALLBACK);
        return switch(phase){
            case FORM->Transition.advance(StrongpointOptionPhase.MOVE);
            case MOVE->s.assignedReady()?Transition.advance(StrongpointOptionPhase.HOLD):Transition.stay(phase);
            // Both conditions are needed: all survivors safe and at least 60 quiet ticks. With 59
            // quiet ticks the team keeps holding.
            case HOLD->s.allSurvivorsSafe()&&s.quietTicks()>=60?Transition.completed():Transition.stay(phase);
            default->Transition.stay(phase);
        };
    }

    /**
     * Holds one tick's inputs. The compact constructor clamps confidence to 0..1 and floors the
     * tick counters and the burst count at zero, so a confidence of 1.3 becomes 1 and -5 quiet
     * ticks become 0.
     */
    public record Signals(boolean playerOrder,boolean safetyPreempted,boolean worldInvalidated,
                          boolean destinationUnloaded,double confidence,boolean anchorValid,
                          boolean assignedReady,boolean freshQualifyingObservation,
                          int visualClearanceTicks,boolean rangedCapability,boolean safeLane,
                          int permittedBursts,int quietTicks,boolean fallbackReachable,
                          boolean allSurvivorsSafe){
        public Signals{
            confidence=Math.max(0,Math.min(1,confidence));
            visualClearanceTicks=Math.max(0,visualClearanceTicks);
            permittedBursts=Math.max(0,permittedBursts);
            quietTicks=Math.max(0,quietTicks);
        }
    }

    /**
     * stay and advance build the same record, a phase with a null termination. terminal() is true
     * both for completed results, which carry SUCCESS, and for terminated ones.
     */
    public record Transition(StrongpointOptionPhase nextPhase,StrongpointTerminationReason termination){
        public static Transition stay(StrongpointOptionPhase p){return new Transition(p,null);}
        public static Transition advance(StrongpointOptionPhase p){return new Transition(p,null);}
        public static Transition completed(){return new Transition(StrongpointOptionPhase.COMPLETE,StrongpointTerminationReason.SUCCESS);}
        public static Transition terminated(StrongpointTerminationReason r){return new Transition(StrongpointOptionPhase.TERMINATED,r);}
        public boolean terminal(){return termination!=null;}
    }
}
