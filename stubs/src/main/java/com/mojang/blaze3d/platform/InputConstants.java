// Stand-in for com.mojang.blaze3d.platform.InputConstants (Minecraft API, not the real one): called members only.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public static final InputConstants.Key f_84822_ = new Key(-1); // UNKNOWN: an unbound key

    public static class Key {
        private final int value;
        Key(int value) { this.value = value; }
        public int m_84873_() { return value; } // getValue
    }
}
