// Stand-in for net.minecraft.world.scores.PlayerTeam (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

import java.util.*;
import net.minecraft.ChatFormatting;

public class PlayerTeam {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    /**
     * The colour starts as WHITE here, while the real team starts with RESET.
     */
    private ChatFormatting color = ChatFormatting.WHITE;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(String name) { this.name = name; }
 public String getName() { return name; }
 public void setColor(ChatFormatting c) { color = c; }
    public ChatFormatting m_7414_() { return color; } // getColor()
 public void setSeeFriendlyInvisibles(boolean b) { seeFriendlyInvisibles = b; }
    public boolean m_6259_() { return seeFriendlyInvisibles; } // canSeeFriendlyInvisibles()
    public Collection<String> m_6809_() { return players; } // getPlayers()
}
