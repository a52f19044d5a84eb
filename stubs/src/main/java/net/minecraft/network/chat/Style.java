// Stand-in for net.minecraft.network.chat.Style (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public record Style(ChatFormatting color, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null);

 /**
  * Keeps any formatting as the color; the game keeps only color formats.
  */
 public Style m_131140_(ChatFormatting f) { return new Style(f, underlined, clickEvent, hoverEvent); }
 public Style m_131142_(ClickEvent e) { return new Style(color, underlined, e, hoverEvent); }
 public Style m_131144_(HoverEvent e) { return new Style(color, underlined, clickEvent, e); }
 public Style m_131162_(Boolean u) { return new Style(color, u, clickEvent, hoverEvent); }
}
