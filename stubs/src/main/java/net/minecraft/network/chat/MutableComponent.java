// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft/Forge/mod API, not the real one): called members only.
// A literal text with a style and appended siblings.
package net.minecraft.network.chat;

import java.util.*;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) { this.text = text; }
 public MutableComponent m_130946_(String s) { return m_7220_(Component.m_237113_(s)); }
 public MutableComponent m_7220_(Component c) { siblings.add(c); return this; }
 public MutableComponent m_130938_(UnaryOperator<Style> f) { style = f.apply(style); return this; }
 /**
  * Stores every formatting as the color; the game's withStyle sets bold, underline and such as
  * flags.
  */
 public MutableComponent m_130940_(ChatFormatting f) { style = style.m_131140_(f); return this; }
    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }
    public String getText() { return text; }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(text);
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent m && m.text.equals(text) && m.style.equals(style) && m.siblings.equals(siblings);
    }
    @Override public int hashCode() { return Objects.hash(text, style, siblings); }
    /**
     * Plain text only; the game's toString gives a debug form.
     */
    @Override public String toString() { return getString(); }
}
