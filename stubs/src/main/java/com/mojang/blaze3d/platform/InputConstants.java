// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.blaze3d.platform;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class InputConstants {
    public static InputConstants.Key f_84822_;
    public static class Key {
 public int m_84873_() { return 0; }
    }
}
