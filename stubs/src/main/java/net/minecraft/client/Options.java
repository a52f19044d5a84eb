// Stand-in for net.minecraft.client.Options (Minecraft API, not the real one): called members only.
package net.minecraft.client;

public class Options {
    public KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay"); // keyUse (right mouse)
    public KeyMapping f_92096_ = new KeyMapping("key.attack", 0, "key.categories.gameplay"); // keyAttack (left mouse)
    // keyMappings: the vanilla ones here plus those added by RegisterKeyMappingsEvent; only these get input.
    public KeyMapping[] f_92059_ = {f_92096_, f_92095_};
}
