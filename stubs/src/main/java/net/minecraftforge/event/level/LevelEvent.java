// Stand-in for net.minecraftforge.event.level.LevelEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.level;

import net.minecraft.world.level.LevelAccessor;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
    private final LevelAccessor level;

    public LevelEvent(LevelAccessor level) { this.level = level; }
    public LevelAccessor getLevel() { return level; }

    public static class Save extends LevelEvent {
        public Save(LevelAccessor level) { super(level); }
    }
    public static class Load extends LevelEvent {
        public Load(LevelAccessor level) { super(level); }
    }
    public static class Unload extends LevelEvent {
        public Unload(LevelAccessor level) { super(level); }
    }
}
