// Stand-in for com.mojang.authlib.GameProfile (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.authlib;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class GameProfile {
 public String getName() { return null; }
}
