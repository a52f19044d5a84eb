// Stand-in for net.minecraft.network.chat.Component (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

public interface Component extends com.mojang.brigadier.Message {
 static MutableComponent m_237113_(String text) { return new MutableComponent(text); }
    /** The plain text of this component and its siblings, without formatting. */
    @Override String getString();
}
