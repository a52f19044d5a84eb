// Stand-in launcher (not part of Minecraft/Forge): the console verbs. A line is a /command run as the console (op level
// 4) or one of the verbs in HELP; client verbs drive the in-process client of the joined player.
package standin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

final class Verbs {
    static final String HELP = "verbs: /<command> | join <name> [opLevel, default 4] | leave [name] | respawn [name] | as <name> /<command> | "
        + "use <name> [entity UUID] | key <mapping|escape|enter|tab|backspace> | click <x> <y> | type <text> | screenshot <file.png> | wait <ticks> | stop";

    private Verbs() {}

    static void run(Launcher.Handle game, String line) {
        String[] w = line.trim().split("\\s+", 2);
        String rest = w.length > 1 ? w[1] : "";
        Minecraft mc = Minecraft.m_91087_();
        switch (w[0]) {
            case "" -> { }
            case "join" -> {
                String[] a = rest.split("\\s+");
                ServerPlayer p = game.join(a[0], a.length > 1 ? Integer.parseInt(a[1]) : 4);
                game.print(p.m_36316_().getName() + (p == game.clientPlayer() ? " joined with the client" : " joined"));
            }
            case "leave" -> {
                ServerPlayer p = rest.isEmpty() ? game.clientPlayer() : player(game, rest);
                if (p != null) game.leave(p);
                else game.print("No such player");
            }
            case "respawn" -> {
                ServerPlayer p = rest.isEmpty() ? game.clientPlayer() : player(game, rest);
                if (p == null || !p.m_21224_()) game.print(p == null ? "No such player" : "Only a dead player can respawn");
                else {
                    game.server.m_6846_().respawn(p);
                    game.print(p.m_36316_().getName() + " respawned");
                }
            }
            case "as" -> {
                String[] a = rest.split("\\s+", 2);
                ServerPlayer p = player(game, a[0]);
                if (p == null || a.length < 2) {
                    game.print(p == null ? "No player named " + a[0] : "Usage: as <name> /<command>");
                    return;
                }
                String name = p.m_36316_().getName();
                CommandSourceStack source = new CommandSourceStack(msg -> {
                    p.m_213846_(msg); // the player prints it
                    game.record("[to " + name + "] " + msg.getString());
                }, p.m_20182_(), p.m_284548_(), game.server.m_6846_().getOpLevel(p.m_36316_()), name, game.server, p);
                game.server.getCommands().performPrefixedCommand(source, a[1]);
            }
            case "use" -> { // right click with the held item, in the air or on an entity (UUID)
                String[] a = rest.split("\\s+");
                ServerPlayer p = player(game, a[0]);
                if (p == null) {
                    game.print("No player named " + a[0] + "; usage: use <name> [entity UUID]");
                    return;
                }
                ItemStack stack = p.m_21205_();
                // With a living target only the held item's own interaction runs here; the game's
                // server would first post Forge's EntityInteract event and let the entity take the
                // click before falling back to the item.
                Entity target = a.length > 1 ? p.m_284548_().m_8791_(UUID.fromString(a[1])) : null;
                // In the air Forge's RightClickItem comes first (cancelled = the item is not used), as on the server.
                Object result = target instanceof LivingEntity living
                    ? stack.m_41720_().m_6880_(stack, p, living, InteractionHand.MAIN_HAND)
                    : MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(p, InteractionHand.MAIN_HAND))
                        ? "cancelled" : stack.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.MAIN_HAND).m_19089_();
                game.print(p.m_36316_().getName() + " used " + stack.m_41720_() + (target != null ? " on " + target.m_7755_().getString() : "") + ": " + result);
            }
            case "key" -> game.print(client(game) && mc.pressKey(rest) ? "Pressed " + rest : "Nothing took key " + rest);
            case "click" -> {
                String[] a = rest.split("\\s+");
                boolean ok = client(game) && mc.click(Double.parseDouble(a[0]), Double.parseDouble(a[1]));
                game.print(ok ? "Clicked " + rest : "Nothing took the click at " + rest);
            }
            case "type" -> game.print(client(game) && mc.type(rest) ? "Typed " + rest : "No text box took the typing");
            case "screenshot" -> {
                if (!client(game)) return;
                try {
                    mc.screenshot(Path.of(rest));
                    game.print("Saved screenshot " + rest);
                } catch (IOException e) {
                    game.print("Could not save " + rest + ": " + e.getMessage());
                }
            }
            case "wait" -> game.tick(Integer.parseInt(rest.trim()));
            case "stop" -> game.stop();
            default -> {
                if (line.startsWith("/")) game.command(line);
                else if (!line.startsWith("#")) game.print("Unknown verb '" + w[0] + "'; " + HELP);
            }
        }
    }

    private static boolean client(Launcher.Handle game) {
        if (game.clientPlayer() != null) return true;
        game.print("No client: join a player first (the client needs a start with the client on)");
        return false;
    }

    private static ServerPlayer player(Launcher.Handle game, String name) {
        for (ServerPlayer p : game.server.m_6846_().m_11314_()) if (p.m_36316_().getName().equals(name)) return p;
        return null;
    }
}
