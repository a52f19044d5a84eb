// Stand-in for net.minecraft.world.level.block.state.properties.EnumProperty (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.level.block.state.properties;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
}
