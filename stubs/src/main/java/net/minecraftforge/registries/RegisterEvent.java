// Stand-in for net.minecraftforge.registries.RegisterEvent (Forge, not the real one): posted on the mod bus once per registry.
package net.minecraftforge.registries;

public class RegisterEvent extends net.minecraftforge.eventbus.api.Event {
    private final ForgeRegistry<?> registry;

    public RegisterEvent(ForgeRegistry<?> registry) { this.registry = registry; }
    public ForgeRegistry<?> getForgeRegistry() { return registry; }
}
