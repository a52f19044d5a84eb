// Stand-in for net.minecraft.client.Options (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Options {
    public KeyMapping f_92095_;
    public KeyMapping f_92096_;
}
