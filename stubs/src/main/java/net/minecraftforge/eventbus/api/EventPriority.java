// Stand-in for net.minecraftforge.eventbus.api.EventPriority (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.eventbus.api;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public enum EventPriority {
    HIGHEST, LOW, LOWEST, NORMAL;
}
