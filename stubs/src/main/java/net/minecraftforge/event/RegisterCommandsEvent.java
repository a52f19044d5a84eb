// Stand-in for net.minecraftforge.event.RegisterCommandsEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;

public class RegisterCommandsEvent extends net.minecraftforge.eventbus.api.Event {
 public CommandDispatcher<CommandSourceStack> getDispatcher() { return null; }
}
