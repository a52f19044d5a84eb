// Stand-in for com.mojang.logging.LogUtils (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.logging;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class LogUtils {
 public static org.slf4j.Logger getLogger() { return null; }
}
