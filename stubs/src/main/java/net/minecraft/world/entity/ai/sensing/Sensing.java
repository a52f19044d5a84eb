// Stand-in for net.minecraft.world.entity.ai.sensing.Sensing (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.sensing;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;

public class Sensing {
 public boolean m_148306_(Entity e) { return false; }
}
