// Stand-in for net.minecraftforge.client.gui.overlay.ForgeGui (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.client.gui.overlay;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class ForgeGui {
}
