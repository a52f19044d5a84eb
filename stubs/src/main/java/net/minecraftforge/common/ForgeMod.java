// Stand-in for net.minecraftforge.common.ForgeMod (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.common;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static RegistryObject<Attribute> STEP_HEIGHT_ADDITION;
}
