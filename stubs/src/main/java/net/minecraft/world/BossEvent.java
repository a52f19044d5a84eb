// Stand-in for net.minecraft.world.BossEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    protected Component name;
    protected float progress = 1.0F;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    protected BossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }
 public void m_6456_(Component name) { this.name = name; }
    public Component m_18861_() { return name; } // getName()
 public void m_142711_(float progress) { this.progress = progress; }
    public float m_142717_() { return progress; } // getProgress()
 public void m_6451_(BossEvent.BossBarColor c) { color = c; }
    public BossBarColor m_18862_() { return color; } // getColor()
    /**
     * The game also has PINK, PURPLE and WHITE.
     */
    public enum BossBarColor {
        BLUE, RED, GREEN, YELLOW;
    }
    /**
     * The game also has notched overlays.
     */
    public enum BossBarOverlay {
        PROGRESS;
    }
}
