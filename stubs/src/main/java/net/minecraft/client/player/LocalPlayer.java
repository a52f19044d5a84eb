// Stand-in for net.minecraft.client.player.LocalPlayer (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.client.player;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
}
