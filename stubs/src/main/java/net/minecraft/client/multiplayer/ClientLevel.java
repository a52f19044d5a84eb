// Stand-in for net.minecraft.client.multiplayer.ClientLevel (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.multiplayer;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.level.Level;

public class ClientLevel extends net.minecraft.world.level.Level {
}
