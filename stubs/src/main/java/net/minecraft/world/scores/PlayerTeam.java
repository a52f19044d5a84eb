// Stand-in for net.minecraft.world.scores.PlayerTeam (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.scores;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ChatFormatting;

public class PlayerTeam {
 public String getName() { return null; }
 public void setColor(ChatFormatting c) {}
 public void setSeeFriendlyInvisibles(boolean b) {}
}
