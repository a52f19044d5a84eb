// Stand-in for net.minecraft.sounds.SoundEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.sounds;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
 public static SoundEvent m_262824_(ResourceLocation id) { return null; }
}
