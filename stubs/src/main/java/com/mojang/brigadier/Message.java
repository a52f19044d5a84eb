// Stand-in for com.mojang.brigadier.Message (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public interface Message {
 default String getString() { return null; }
}
