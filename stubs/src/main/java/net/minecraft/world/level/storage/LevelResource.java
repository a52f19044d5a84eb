// Stand-in for net.minecraft.world.level.storage.LevelResource (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    public LevelResource(String id) { this.id = id; }
    /** getId(): the path under the world folder. */
    public String m_78187_() { return id; }
}
