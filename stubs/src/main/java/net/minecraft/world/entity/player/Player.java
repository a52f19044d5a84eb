// Stand-in for net.minecraft.world.entity.player.Player (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.player;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends net.minecraft.world.entity.LivingEntity {
 public boolean m_5833_() { return false; }
 public boolean m_7500_() { return false; }
 public GameProfile m_36316_() { return null; }
 public Inventory m_150109_() { return null; }
 public void m_5661_(Component msg, boolean actionBar) {}
}
