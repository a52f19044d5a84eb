// Stand-in for net.minecraft.network.chat.Style (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ChatFormatting;

public class Style {
 public Style m_131140_(ChatFormatting f) { return null; }
 public Style m_131142_(ClickEvent e) { return null; }
 public Style m_131144_(HoverEvent e) { return null; }
 public Style m_131162_(Boolean underlined) { return null; }
}
