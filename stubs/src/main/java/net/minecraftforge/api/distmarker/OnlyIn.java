// Stand-in for net.minecraftforge.api.distmarker.OnlyIn (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.api.distmarker;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public @interface OnlyIn {
    Dist value();
}
