// Stand-in for net.minecraftforge.event.RegisterGameTestsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class RegisterGameTestsEvent extends net.minecraftforge.eventbus.api.Event {
 public void register(Class<?> testClass) {}
}
