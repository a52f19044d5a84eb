// Stand-in for net.minecraftforge.common.MinecraftForge (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    public static IEventBus EVENT_BUS;
}
