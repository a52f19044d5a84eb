// Stand-in for net.minecraftforge.common.util.FakePlayer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common.util;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;

public class FakePlayer extends net.minecraft.server.level.ServerPlayer {
}
