// Stand-in for net.minecraft.ChatFormatting (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft;

public enum ChatFormatting {
    DARK_BLUE(0x0000AA), DARK_GREEN(0x00AA00), DARK_AQUA(0x00AAAA), DARK_RED(0xAA0000), DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00), GRAY(0xAAAAAA), BLUE(0x5555FF), GREEN(0x55FF55), AQUA(0x55FFFF), RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF), YELLOW(0xFFFF55), WHITE(0xFFFFFF);

    private final int color;
    ChatFormatting(int color) { this.color = color; }
    /** The RGB colour (for drawing text). */
    public Integer getColor() { return color; }
}
