// Stand-in for net.minecraft.network.chat.ClickEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

public record ClickEvent(ClickEvent.Action action, String value) {
    public enum Action {
        OPEN_URL;
    }
}
