// Stand-in for net.minecraft.world.entity.ai.control.MoveControl (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.control;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class MoveControl {
 public void m_24988_(float forward, float strafe) {}
 public void m_6849_(double x, double y, double z, double speed) {}
}
