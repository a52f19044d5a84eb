/*
 * Names four authority modes, from LEGACY to FULL, with no behavior attached.
 */
package com.weldalin.apexcore.team.execution;

public enum AuthorityMode {
  LEGACY,
  SHADOW,
  TARGET_FIRE,
  FULL
}
