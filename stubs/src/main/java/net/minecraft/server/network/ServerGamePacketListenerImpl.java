// Stand-in for net.minecraft.server.network.ServerGamePacketListenerImpl (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.server.network;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ServerGamePacketListenerImpl {
}
