// Stand-in for net.minecraftforge.eventbus.api.Event (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Event {
 public boolean isCanceled() { return false; }
 public void setCanceled(boolean c) {}
}
