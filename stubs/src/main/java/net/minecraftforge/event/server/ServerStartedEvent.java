// Stand-in for net.minecraftforge.event.server.ServerStartedEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.server;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ServerStartedEvent extends ServerLifecycleEvent {
}
