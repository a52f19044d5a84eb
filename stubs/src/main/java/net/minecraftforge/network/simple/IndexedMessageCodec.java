// Stand-in for net.minecraftforge.network.simple.IndexedMessageCodec (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.network.simple;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class IndexedMessageCodec {
    public static class MessageHandler<M> {
    }
}
