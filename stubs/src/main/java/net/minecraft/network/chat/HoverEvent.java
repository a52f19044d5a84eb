// Stand-in for net.minecraft.network.chat.HoverEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

 public <T> HoverEvent(HoverEvent.Action<T> action, T value) { this.action = action; this.value = value; }
    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> a) { return action == a ? (T) value : null; }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof HoverEvent h && h.action == action && Objects.equals(h.value, value);
    }
    @Override public int hashCode() { return Objects.hash(action, value); }
    public static class Action<T> {
        public static final HoverEvent.Action<Component> f_130831_ = new Action<>("show_text");
        private final String name;
        private Action(String name) { this.name = name; }
        /**
         * Gives the bare name, where the game's Action.toString wraps it as <action name>.
         */
        @Override public String toString() { return name; }
    }
}
