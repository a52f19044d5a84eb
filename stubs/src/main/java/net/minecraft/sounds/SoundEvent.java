// Stand-in for net.minecraft.sounds.SoundEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }
 public static SoundEvent m_262824_(ResourceLocation id) { return new SoundEvent(id); }
    public ResourceLocation m_11660_() { return location; } // getLocation()
}
