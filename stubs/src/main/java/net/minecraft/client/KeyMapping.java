// Stand-in for net.minecraft.client.KeyMapping (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class KeyMapping {
 public KeyMapping(String name, int keyCode, String category) {}
 public boolean m_90857_() { return false; }
    protected KeyMapping() {}
}
