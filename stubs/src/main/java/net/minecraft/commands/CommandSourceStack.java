// Stand-in for net.minecraft.commands.CommandSourceStack (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: where, in which level, with which op level, and where its feedback goes. */
public class CommandSourceStack {
    private final Consumer<Component> output;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    private final Entity entity;

    public CommandSourceStack(Consumer<Component> output, Vec3 position, ServerLevel level, int permissionLevel,
                              String textName, MinecraftServer server, Entity entity) {
        this.output = output;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    public Vec3 m_81371_() { return position; }
    public ServerLevel m_81372_() { return level; }
    public Entity m_81373_() { return entity; }
    public MinecraftServer m_81377_() { return server; }
    public boolean m_6761_(int level) { return permissionLevel >= level; }
    public String getTextName() { return textName; }

    /** sendFailure */
    public void m_81352_(Component msg) { output.accept(msg); }

    /** sendSuccess; with broadcastToOps a player's command is also logged on the console, as vanilla does. */
    public void m_288197_(Supplier<Component> msg, boolean broadcastToOps) {
        Component text = msg.get();
        output.accept(text);
        if (broadcastToOps && entity != null && server != null) server.logConsole("[" + textName + ": " + text.getString() + "]");
    }
}
