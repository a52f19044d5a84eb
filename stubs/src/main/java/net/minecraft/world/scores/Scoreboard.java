// Stand-in for net.minecraft.world.scores.Scoreboard (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Scoreboard {
 public Objective m_83477_(String name) { return null; }
 public boolean m_83461_(String holder, Objective o) { return false; }
 public Score m_83471_(String holder, Objective o) { return null; }
 public PlayerTeam addPlayerTeam(String name) { return null; }
 public boolean addPlayerToTeam(String holder, PlayerTeam t) { return false; }
 public PlayerTeam getPlayerTeam(String name) { return null; }
 public PlayerTeam getPlayersTeam(String holder) { return null; }
 public void removePlayerFromTeam(String holder, PlayerTeam t) {}
}
