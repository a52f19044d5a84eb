// Stand-in for net.minecraftforge.registries.DeferredRegister (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.registries;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
 public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) { return null; }
 public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) { return null; }
 public void register(IEventBus bus) {}
}
