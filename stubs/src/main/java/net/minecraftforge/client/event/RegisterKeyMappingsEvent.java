// Stand-in for net.minecraftforge.client.event.RegisterKeyMappingsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.client.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.client.KeyMapping;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event {
 public void register(KeyMapping key) {}
}
