// Stand-in for net.minecraft.world.entity.ai.attributes.Attribute (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.attributes;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class Attribute {
}
