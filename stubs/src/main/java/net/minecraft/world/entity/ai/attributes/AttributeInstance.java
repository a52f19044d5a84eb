// Stand-in for net.minecraft.world.entity.ai.attributes.AttributeInstance (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity.ai.attributes;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class AttributeInstance {
 public AttributeModifier m_22111_(UUID id) { return null; }
 public void m_22118_(AttributeModifier mod) {}
 public void m_22120_(UUID id) {}
 public void m_22100_(double value) {}
}
