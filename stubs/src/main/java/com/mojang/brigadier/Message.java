// Stand-in for com.mojang.brigadier.Message (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier;


public interface Message {
    String getString();
}
