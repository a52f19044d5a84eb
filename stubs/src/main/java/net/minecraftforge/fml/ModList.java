// Stand-in for net.minecraftforge.fml.ModList (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Mods present: the game, Forge and each @Mod the launcher constructs. */
public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("forge");
    }

    public static ModList get() { return INSTANCE; }
    public boolean isLoaded(String modId) { return loaded.contains(modId); }
    public void addLoaded(String modId) { loaded.add(modId); }
}
