// Stand-in for net.minecraft.network.chat.MutableComponent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.network.chat;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
 public MutableComponent m_130946_(String s) { return null; }
 public MutableComponent m_7220_(Component c) { return null; }
 public MutableComponent m_130938_(UnaryOperator<Style> f) { return null; }
 public MutableComponent m_130940_(ChatFormatting f) { return null; }
}
