// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.javafmlmod;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
 public static FMLJavaModLoadingContext get() { return null; }
 public IEventBus getModEventBus() { return null; }
}
