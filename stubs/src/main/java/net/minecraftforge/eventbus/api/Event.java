// Stand-in for net.minecraftforge.eventbus.api.Event (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

public class Event {
    private boolean canceled;

    public boolean isCanceled() { return canceled; }
    public void setCanceled(boolean c) { canceled = c; }
}
