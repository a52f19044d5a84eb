// Stand-in (not part of Minecraft/Forge): the game's own commands needed to set a scene, in vanilla syntax:
// summon, setblock, fill, give, tp/teleport, kill. Coordinates take ~ (relative to the source); targets take a player
// name, a UUID, @s, @p, @a, or @e with [type=..,tag=..,sort=nearest,limit=..].
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

public final class GameCommands {
    private GameCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> d) {
        add(d, "summon", GameCommands::summon);
        add(d, "setblock", GameCommands::setblock);
        add(d, "fill", GameCommands::fill);
        add(d, "give", GameCommands::give);
        add(d, "tp", GameCommands::teleport);
        add(d, "teleport", GameCommands::teleport);
        add(d, "kill", GameCommands::kill);
    }

    private interface Body { int run(CommandSourceStack s, String[] a) throws CommandSyntaxException; }

    /** Op level 2 like vanilla; the arguments are the rest of the line, split on spaces. */
    private static void add(CommandDispatcher<CommandSourceStack> d, String name, Body body) {
        // The rest of the line is split on whitespace, so @e[...] must not contain spaces, and
        // surplus words are ignored where vanilla rejects them.
        d.register(Commands.m_82127_(name).requires(s -> s.m_6761_(2))
            .executes(ctx -> body.run(ctx.getSource(), new String[0]))
            .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                .executes(ctx -> body.run(ctx.getSource(), args(ctx)))));
    }

    private static String[] args(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "args").trim().split("\\s+");
    }

    private static int summon(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        need(a, 1, "summon <entity> [x y z]");
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(id(a[0]));
        if (type == null) throw new CommandSyntaxException("Unknown entity type " + a[0]);
        // With only one or two coordinates given, the entity appears at the source position, and
        // no NBT is read, where vanilla rejects incomplete coordinates and accepts NBT.
        Vec3 pos = a.length >= 4 ? vec(s, a, 1) : s.m_81371_();
        ServerLevel level = s.m_81372_();
        Entity e = type.m_20615_(level);
        if (e == null) throw new CommandSyntaxException("Unable to summon entity");
        e.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(level, level.m_6436_(e.m_20183_()), MobSpawnType.COMMAND, null, null);
        if (!level.m_7967_(e)) throw new CommandSyntaxException("Unable to summon entity");
        s.m_288197_(() -> Component.m_237113_("Summoned new " + e.m_7755_().getString() + " (" + e.m_20148_() + ")"), true);
        return 1;
    }

    private static int setblock(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        need(a, 4, "setblock <x y z> <block>");
        BlockPos pos = BlockPos.m_274446_(vec(s, a, 0));
        Block block = block(a[3]);
        if (!s.m_81372_().m_7731_(pos, block.m_49966_(), 3)) throw new CommandSyntaxException("Could not set the block");
        s.m_288197_(() -> Component.m_237113_("Changed the block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_()), true);
        return 1;
    }

    private static int fill(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        need(a, 7, "fill <x1 y1 z1> <x2 y2 z2> <block>");
        BlockPos p1 = BlockPos.m_274446_(vec(s, a, 0)), p2 = BlockPos.m_274446_(vec(s, a, 3));
        Block block = block(a[6]);
        int x0 = Math.min(p1.m_123341_(), p2.m_123341_()), x1 = Math.max(p1.m_123341_(), p2.m_123341_());
        int y0 = Math.min(p1.m_123342_(), p2.m_123342_()), y1 = Math.max(p1.m_123342_(), p2.m_123342_());
        int z0 = Math.min(p1.m_123343_(), p2.m_123343_()), z1 = Math.max(p1.m_123343_(), p2.m_123343_());
        long volume = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
        if (volume > 32768) throw new CommandSyntaxException("Too many blocks in the specified area (maximum 32768, specified " + volume + ")");
        int changed = 0;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (s.m_81372_().m_7731_(new BlockPos(x, y, z), block.m_49966_(), 2)) changed++;
        if (changed == 0) throw new CommandSyntaxException("No blocks were filled");
        int n = changed;
        s.m_288197_(() -> Component.m_237113_("Successfully filled " + n + " block(s)"), true);
        return n;
    }

    private static int give(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        need(a, 2, "give <targets> <item> [count]");
        Item item = ForgeRegistries.ITEMS.getValue(id(a[1]));
        if (item == null || ForgeRegistries.ITEMS.getKey(item).equals(id("air"))) throw new CommandSyntaxException("Unknown item '" + a[1] + "'");
        // A non-numeric count throws NumberFormatException rather than a syntax error, and the
        // count goes into one stack, without vanilla's split into full stacks or total cap.
        int count = a.length > 2 ? Integer.parseInt(a[2]) : 1;
        List<Entity> targets = targets(s, a[0]);
        for (Entity e : targets) {
            if (!(e instanceof Player p)) throw new CommandSyntaxException("Only players may be affected by this command");
            ItemStack stack = new ItemStack(item);
            stack.m_41764_(count);
            p.m_150109_().m_36054_(stack);
        }
        s.m_288197_(() -> Component.m_237113_("Gave " + count + " [" + a[1] + "] to " + names(targets)), true);
        return targets.size();
    }

    private static int teleport(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        need(a, 1, "tp <x y z> | tp <targets> <x y z> | tp <targets> <destination>");
        List<Entity> targets;
        Vec3 to;
        if (a.length == 3) {
            targets = targets(s, "@s");
            to = vec(s, a, 0);
        } else if (a.length >= 4) {
            targets = targets(s, a[0]);
            to = vec(s, a, 1);
        } else {
            List<Entity> dest = targets(s, a.length == 1 ? a[0] : a[1]);
            if (dest.size() != 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
            targets = a.length == 1 ? targets(s, "@s") : targets(s, a[0]);
            to = dest.get(0).m_20182_();
        }
        // moveTo only sets a position within the entity's own level, whereas vanilla's tp also
        // moves targets into the source's or destination's dimension.
        for (Entity e : targets) e.m_7678_(to.f_82479_, to.f_82480_, to.f_82481_, e.m_146908_(), e.m_146909_());
        s.m_288197_(() -> Component.m_237113_(String.format(Locale.ROOT, "Teleported %s to %.2f, %.2f, %.2f", names(targets), to.f_82479_, to.f_82480_, to.f_82481_)), true);
        return targets.size();
    }

    private static int kill(CommandSourceStack s, String[] a) throws CommandSyntaxException {
        List<Entity> targets = targets(s, a.length > 0 ? a[0] : "@s");
        for (Entity e : targets) e.m_6074_();
        s.m_288197_(() -> Component.m_237113_(targets.size() == 1 ? "Killed " + names(targets) : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    private static void need(String[] a, int n, String usage) throws CommandSyntaxException {
        if (a.length < n || a[0].isEmpty()) throw new CommandSyntaxException("Usage: /" + usage);
    }

    private static ResourceLocation id(String s) { return ResourceLocation.parse(s.contains(":") ? s : "minecraft:" + s); }

    private static Block block(String name) throws CommandSyntaxException {
        Block b = ForgeRegistries.BLOCKS.getValue(id(name));
        if (b == null) throw new CommandSyntaxException("Unknown block type '" + name + "'");
        return b;
    }

    /** Three coordinates from a[i]: numbers, or ~ / ~n relative to the source position. */
    private static Vec3 vec(CommandSourceStack s, String[] a, int i) throws CommandSyntaxException {
        if (a.length < i + 3) throw new CommandSyntaxException("Incomplete (expected 3 coordinates)");
        Vec3 p = s.m_81371_();
        double[] base = {p.f_82479_, p.f_82480_, p.f_82481_}, out = new double[3];
        for (int k = 0; k < 3; k++) {
            String t = a[i + k];
            try {
                // Only absolute and ~ coordinates are read: ^ fails, and whole x and z values are
                // not centred on the block as vanilla does for summon and tp.
                out[k] = t.startsWith("~") ? base[k] + (t.length() > 1 ? Double.parseDouble(t.substring(1)) : 0) : Double.parseDouble(t);
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Expected a coordinate, found '" + t + "'");
            }
        }
        return new Vec3(out[0], out[1], out[2]);
    }

    private static List<Entity> targets(CommandSourceStack s, String sel) throws CommandSyntaxException {
        List<Entity> out = new ArrayList<>();
        List<ServerPlayer> players = s.m_81377_().m_6846_().m_11314_();
        Vec3 at = s.m_81371_();
        if (sel.equals("@s")) {
            if (s.m_81373_() == null) throw new CommandSyntaxException("An entity is required to run this command here");
            out.add(s.m_81373_());
        } else if (sel.equals("@a")) {
            out.addAll(players);
        } else if (sel.equals("@p")) {
            players.stream().min(Comparator.comparingDouble(p -> p.m_20238_(at))).ifPresent(out::add);
        } else if (sel.startsWith("@e")) {
            Map<String, String> opts = new HashMap<>();
            if (sel.length() > 2) {
                if (!sel.startsWith("@e[") || !sel.endsWith("]")) throw new CommandSyntaxException("Invalid selector " + sel);
                // Only type, tag, sort=nearest and limit take effect, values are taken literally
                // with no ! negation, and other keys are ignored where vanilla rejects them.
                for (String kv : sel.substring(3, sel.length() - 1).split(",")) {
                    String[] p = kv.split("=", 2);
                    if (p.length == 2) opts.put(p[0].trim(), p[1].trim());
                }
            }
            // Only the source's level is searched, whereas vanilla @e covers every dimension.
            for (Entity e : s.m_81372_().m_8583_()) {
                if (!e.m_6084_()) continue;
                if (opts.containsKey("type") && !ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_()).equals(id(opts.get("type")))) continue;
                if (opts.containsKey("tag") && !e.m_19880_().contains(opts.get("tag"))) continue;
                out.add(e);
            }
            if ("nearest".equals(opts.get("sort"))) out.sort(Comparator.comparingDouble(e -> e.m_20238_(at)));
            if (opts.containsKey("limit")) out = new ArrayList<>(out.subList(0, Math.min(out.size(), Integer.parseInt(opts.get("limit")))));
        } else {
            // Names match with case here; vanilla's player lookup ignores case.
            for (ServerPlayer p : players) if (p.m_36316_().getName().equals(sel)) out.add(p);
            if (out.isEmpty()) {
                try {
                    Entity e = s.m_81372_().m_8791_(UUID.fromString(sel));
                    if (e != null) out.add(e);
                } catch (IllegalArgumentException ignored) {
                    // not a UUID
                }
            }
        }
        if (out.isEmpty()) throw new CommandSyntaxException(sel.startsWith("@") ? "No entity was found" : "No player was found");
        return out;
    }

    private static String names(List<Entity> es) {
        return es.size() == 1 ? es.get(0).m_7755_().getString() : es.size() + " entities";
    }
}
