/*
 * Identifies a team's learning data by UUID and generation, rejecting a null id or a generation
 * below one.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.UUID;

public record TeamLearningIdentity(UUID id, int generation){ public TeamLearningIdentity{ if(id==null||generation<=0) throw new IllegalArgumentException("Learning identity must be stable and versioned"); } }
