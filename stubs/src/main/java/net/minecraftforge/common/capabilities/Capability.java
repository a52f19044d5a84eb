// Stand-in for net.minecraftforge.common.capabilities.Capability (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.capabilities;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Capability<T> {
}
