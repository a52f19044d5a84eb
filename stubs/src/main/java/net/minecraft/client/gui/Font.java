// Stand-in for net.minecraft.client.gui.Font (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.gui;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Font {
}
