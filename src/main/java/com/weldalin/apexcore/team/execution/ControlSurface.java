/*
 * Names nine separately grantable aspects of a member's control, from targeting and movement to
 * item use and firing.
 */
package com.weldalin.apexcore.team.execution;

public enum ControlSurface {
  TARGET,
  NAVIGATION,
  MOVE_CONTROL,
  JUMP_CONTROL,
  LOOK_CONTROL,
  DELTA_MOVEMENT,
  ITEM_USE,
  AGGRESSION,
  FIRE
}
