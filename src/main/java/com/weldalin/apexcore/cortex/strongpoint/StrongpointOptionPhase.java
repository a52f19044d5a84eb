/*
 * Phases that the option machine steps through; COMPLETE and TERMINATED end it.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public enum StrongpointOptionPhase{
    ACQUIRE,MOVE,HIDE,SYNCHRONIZE,GUARD,REPOSITION,WATCH,ESTABLISH,FIRE_BURSTS,ASSESS,FORM,HOLD,COMPLETE,TERMINATED
}
