// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.fml.event.lifecycle;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class FMLCommonSetupEvent extends net.minecraftforge.eventbus.api.Event {
 public CompletableFuture<Void> enqueueWork(Runnable work) { return null; }
}
