/*
 * Names the shape of the ground around a strongpoint position.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public enum StrongpointTopology { OPEN_SNIPER, SINGLE_CHOKE, MULTI_EXIT, UNCERTAIN }
