// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.commands;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CommandSourceStack {
 public Vec3 m_81371_() { return null; }
 public ServerLevel m_81372_() { return null; }
 public Entity m_81373_() { return null; }
 public MinecraftServer m_81377_() { return null; }
 public void m_81352_(Component msg) {}
 public void m_288197_(Supplier<Component> msg, boolean broadcastToOps) {}
 public boolean m_6761_(int level) { return false; }
}
