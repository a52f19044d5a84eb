// Stand-in for net.minecraft.world.scores.Scoreboard (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

import java.util.*;

public class Scoreboard {
    private final Map<String, Objective> objectives = new HashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();
    private final Map<String, PlayerTeam> teams = new HashMap<>();
    private final Map<String, PlayerTeam> teamByHolder = new HashMap<>();

 /**
  * No method here adds objectives, so this always gives null, unlike the real scoreboard.
  */
 public synchronized Objective m_83477_(String name) { return objectives.get(name); }
 public synchronized boolean m_83461_(String holder, Objective o) { return scores.getOrDefault(holder, Map.of()).containsKey(o); }
 public synchronized Score m_83471_(String holder, Objective o) { return scores.computeIfAbsent(holder, k -> new HashMap<>()).computeIfAbsent(o, k -> new Score()); }
 /**
  * Unlike the real scoreboard, no onTeamAdded hook runs here, so nothing hears of the new team.
  */
 public synchronized PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam t = new PlayerTeam(name);
        teams.put(name, t);
        return t;
    }
 public synchronized boolean addPlayerToTeam(String holder, PlayerTeam t) {
        PlayerTeam old = teamByHolder.get(holder);
        if (old != null) removePlayerFromTeam(holder, old);
        teamByHolder.put(holder, t);
        t.m_6809_().add(holder);
        return true;
    }
 public synchronized PlayerTeam getPlayerTeam(String name) { return teams.get(name); }
 public synchronized PlayerTeam getPlayersTeam(String holder) { return teamByHolder.get(holder); }
 public synchronized void removePlayerFromTeam(String holder, PlayerTeam t) {
        if (teamByHolder.get(holder) != t) throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '" + t.getName() + "'.");
        teamByHolder.remove(holder);
        t.m_6809_().remove(holder);
    }
}
