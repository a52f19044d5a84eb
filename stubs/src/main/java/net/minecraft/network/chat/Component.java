// Stand-in for net.minecraft.network.chat.Component (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.Message;

public interface Component extends com.mojang.brigadier.Message {
 static MutableComponent m_237113_(String text) { return null; }
 default String getString() { return null; }
}
