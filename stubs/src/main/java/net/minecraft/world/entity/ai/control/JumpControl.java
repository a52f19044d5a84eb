// Stand-in for net.minecraft.world.entity.ai.control.JumpControl (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.control;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class JumpControl {
 public void m_24901_() {}
}
