/*
 * Lists why a strongpoint episode ends and whether the policy learns from it.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public enum StrongpointTerminationReason {
	/**
	 * These are learnable, and VALID_TIMEOUT alone carries an extra 0.40 reward penalty.
	 */
	SUCCESS(false,true),VALID_TIMEOUT(false,true),LOST_CONFIDENCE(false,true),NO_VALID_ANCHOR(false,true),NO_RANGED_CAPABILITY(false,true),NO_SAFE_FALLBACK(false,true),
	/**
	 * These reasons make reward return 0, so they teach the policy nothing.
	 */
	PLAYER_ORDER(true,false),SAFETY_PREEMPTION(true,false),RECOVERY_INTERRUPT(true,false),WORLD_INVALIDATED(true,false),DESTINATION_UNLOADED(true,false),TEAM_DELETED(true,false),REPLACED(true,false),EXECUTOR_FAULT(true,false);
	private final boolean neutralTruncation; private final boolean learnable;
	StrongpointTerminationReason(boolean neutralTruncation,boolean learnable){this.neutralTruncation=neutralTruncation;this.learnable=learnable;}
	public boolean neutralTruncation(){return neutralTruncation;} public boolean learnable(){return learnable;}
}
