// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.client.event;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

public class RegisterGuiOverlaysEvent extends net.minecraftforge.eventbus.api.Event {
 public void registerAboveAll(String id, IGuiOverlay overlay) {}
}
