/*
 * Builds the /tm Brigadier tree and the handlers behind it. Each handler resolves who is acting
 * (actor yields null for the console without a message, self when a player is required, named for
 * a player argument, target for any living entity), hands the work to TeamManager, AllianceManager
 * or TeamOrders, and reports back. A failure sends an error and returns 0; a success sends a
 * message and returns 1, except showPrestige, which returns the prestige itself. The level-2
 * branches are gated with requires, so sources below that level can neither run them nor see them
 * suggested.
 */
package com.weldalin.apexcore.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.nav.NavRegionBuildScheduler;
import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2CControllableTeams;
import com.weldalin.apexcore.network.msg.S2COpenNavMapScreen;
import com.weldalin.apexcore.network.msg.S2COpenTeamScreen;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.perf.PerfDebug;
import com.weldalin.apexcore.team.TeamDirectiveDiagnostics;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;
import com.weldalin.apexcore.team.execution.ShadowExecutionObserver;

import java.util.List;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The /tm tree: team admin and the player's own team, alliance and order actions. Only admin parts
 * (unassign, ally, prestige set, diagnostics, acting for another player) need level 2; the rest is
 * open, and TeamManager, AllianceManager and TeamOrders check a player's right to do it.
 * A target is a word: "mob" (the looked-at mob, else the nearest one; for assign the nearest one in
 * no team), "me", a player name, a UUID or an entity id.
 */
public final class TeamCommands {
    private TeamCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Every TeamRole value adds a child argument named "target" to this literal; Brigadier
        // merges children with the same name, so the result is one /tm role <target> <tag> with
        // one tag literal per role.
        LiteralArgumentBuilder<CommandSourceStack> role = Commands.m_82127_("role");
        for (TeamRole r : TeamRole.values()) {
            role.then(Commands.m_82129_("target", StringArgumentType.word())
                    .then(Commands.m_82127_(r.tag).executes(ctx -> changeRole(ctx, r))));
        }
        dispatcher.register(Commands.m_82127_("tm")
                .then(Commands.m_82127_("assign")
                        .then(Commands.m_82129_("target", StringArgumentType.word())
                                .then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                        .executes(ctx -> assign(ctx, null))
                                        .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                                .executes(ctx -> assign(ctx, StringArgumentType.getString(ctx, "name")))))))
                .then(Commands.m_82127_("unassign").requires(s -> s.m_6761_(2))
                        .then(Commands.m_82129_("target", StringArgumentType.word()).executes(TeamCommands::unassign)))
                .then(role)
                .then(Commands.m_82127_("rename")
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString()).executes(TeamCommands::rename))))
                .then(send("screen", p -> new S2COpenTeamScreen()))
                .then(send("navmap", p -> new S2COpenNavMapScreen()))
                .then(send("controllable", p -> new S2CControllableTeams(TeamOrders.getControllableTeams(p))))
                .then(Commands.m_82127_("march").executes(ctx -> order(ctx, true, 0))
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                .executes(ctx -> order(ctx, true, IntegerArgumentType.getInteger(ctx, "team")))))
                .then(Commands.m_82127_("retreat").executes(ctx -> order(ctx, false, 0))
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                .executes(ctx -> order(ctx, false, IntegerArgumentType.getInteger(ctx, "team")))))
                .then(Commands.m_82127_("alliance")
                        .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> withPlayer(ctx, "Alliance invite sent", AllianceManager::invite))))
                        .then(Commands.m_82127_("invite-team").then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                .executes(ctx -> ally(ctx, "Alliance invite sent to team " + IntegerArgumentType.getInteger(ctx, "team"),
                                        me -> AllianceManager.inviteTeamId(me, IntegerArgumentType.getInteger(ctx, "team"))))))
                        .then(Commands.m_82127_("accept").then(Commands.m_82129_("player", StringArgumentType.word())
                                .executes(ctx -> withPlayer(ctx, "Alliance joined", AllianceManager::accept))))
                        .then(Commands.m_82127_("leave").executes(ctx -> ally(ctx, "Left the alliance", AllianceManager::leave)))
                        .then(Commands.m_82127_("betray").executes(ctx -> ally(ctx, "Your team now secretly fights its allies", AllianceManager::betray)))
                        .then(Commands.m_82127_("accuse").then(Commands.m_82129_("player", StringArgumentType.word()).executes(TeamCommands::accuse)))
                        .then(Commands.m_82127_("prestige").executes(TeamCommands::showPrestige)
                                .then(Commands.m_82129_("player", StringArgumentType.word()).requires(s -> s.m_6761_(2))
                                        .then(Commands.m_82129_("delta", IntegerArgumentType.integer()).executes(TeamCommands::addPrestige))))
                        .then(Commands.m_82127_("ally").requires(s -> s.m_6761_(2))
                                .then(Commands.m_82129_("teamA", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("teamB", IntegerArgumentType.integer(1)).executes(TeamCommands::forceAlly)))))
                .then(Commands.m_82127_("diag").requires(s -> s.m_6761_(2)).executes(ctx -> diagnostics(ctx, 0))
                        .then(Commands.m_82129_("team", IntegerArgumentType.integer(1))
                                .executes(ctx -> diagnostics(ctx, IntegerArgumentType.getInteger(ctx, "team"))))));
    }

    /* ---------- Teams ---------- */

    private static int assign(CommandContext<CommandSourceStack> ctx, String name) {
        // The argument type has a minimum of 1, so a team id of 0 or below never reaches
        // assignToTeam from here.
        int team = IntegerArgumentType.getInteger(ctx, "team");
        // With free set, "mob" with nothing looked at picks the nearest mob in no team rather than
        // the nearest mob.
        LivingEntity entity = target(ctx, true);
        if (entity == null) return 0;
        TeamManager.AssignResult result = TeamManager.assignToTeam(actor(ctx), entity, team, name);
        String who = entity.m_7755_().getString() + " (" + entity.m_20148_() + ")";
        // Only TEAM_FULL and INVALID are failures; every other result, MOVED_TEAM included, is
        // reported as success.
        if (result == TeamManager.AssignResult.TEAM_FULL || result == TeamManager.AssignResult.INVALID) {
            ctx.getSource().m_81352_(Component.m_237113_(result == TeamManager.AssignResult.TEAM_FULL ? "Team " + team + " is full"
                    : "Cannot assign " + who + " to team " + team + " (not alive, or you do not lead the team)"));
            return 0;
        }
        // The role is read after the assignment, so the message shows whatever role TeamManager
        // gave the entity.
        String msg = (result == TeamManager.AssignResult.MOVED_TEAM ? "Moved " : "Assigned ") + who + " to team " + team
                + " (" + teamName(team) + ") as " + TeamManager.getRole(entity.m_20148_()).tag;
        ctx.getSource().m_288197_(() -> Component.m_237113_(msg), true);
        return 1;
    }

    /** A team left without members is removed as well. */
    private static int unassign(CommandContext<CommandSourceStack> ctx) {
        LivingEntity entity = target(ctx, false);
        if (entity == null) return 0;
        // Read before unassign, since afterwards the entity no longer reports this team.
        int team = TeamManager.getTeamId(entity.m_20148_());
        if (team <= 0) {
            ctx.getSource().m_81352_(Component.m_237113_(entity.m_7755_().getString() + " is in no team"));
            return 0;
        }
        TeamManager.unassign(entity);
        // Read after unassign, so when the last member has just left the size is 0 and the team is
        // removed here.
        boolean removed = TeamManager.getTeamSize(team) == 0;
        if (removed) TeamManager.removeEmptyTeam(team);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Removed " + entity.m_7755_().getString() + " from team " + team
                + (removed ? "; the empty team is gone" : "")), true);
        return 1;
    }

    private static int changeRole(CommandContext<CommandSourceStack> ctx, TeamRole role) {
        LivingEntity entity = target(ctx, false);
        if (entity == null) return 0;
        UUID id = entity.m_20148_();
        // Passed as found, even when the entity is in no team; the refusal text covers that case.
        int team = TeamManager.getTeamId(id);
        if (!TeamManager.changeRole(actor(ctx), id, team, role)) {
            ctx.getSource().m_81352_(Component.m_237113_("Cannot make " + entity.m_7755_().getString() + " " + role.tag
                    + " (not in a team, or you do not lead it)"));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_(entity.m_7755_().getString() + " is now " + role.tag + " of team " + team), true);
        return 1;
    }

    private static int rename(CommandContext<CommandSourceStack> ctx) {
        int team = IntegerArgumentType.getInteger(ctx, "team");
        // Trimmed, so "  Red Wolves  " becomes "Red Wolves"; the greedy argument keeps the inner
        // spaces.
        String name = StringArgumentType.getString(ctx, "name").trim();
        if (!TeamManager.renameTeam(actor(ctx), team, name)) {
            ctx.getSource().m_81352_(Component.m_237113_("Cannot rename team " + team + " (no such team, or you do not lead it)"));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Team " + team + " is now called " + name), true);
        return 1;
    }

    /** /tm screen|navmap|controllable: to the source player, or (level 2) to a named player. */
    private static LiteralArgumentBuilder<CommandSourceStack> send(String literal, Function<ServerPlayer, Object> message) {
        // The bare literal acts on the source player; the player argument, gated at level 2, acts
        // on a named one. The message is built per target, so controllable lists the teams of the
        // player it goes to.
        return Commands.m_82127_(literal).executes(ctx -> send(ctx, self(ctx), literal, message))
                .then(Commands.m_82129_("player", StringArgumentType.word()).requires(s -> s.m_6761_(2))
                        .executes(ctx -> send(ctx, named(ctx), literal, message)));
    }

    private static int send(CommandContext<CommandSourceStack> ctx, ServerPlayer player, String what, Function<ServerPlayer, Object> message) {
        // self or named has already sent the error for a missing player.
        if (player == null) return 0;
        NetworkHandler.sendTo(player, message.apply(player));
        ctx.getSource().m_288197_(() -> Component.m_237113_("Sent " + what + " to " + player.m_36316_().getName()), false);
        return 1;
    }

    /**
     * March follows, and retreat falls back to, the commanding player; from the console, the team's
     * leader. Without a team id, a player orders their own team.
     */
    private static int order(CommandContext<CommandSourceStack> ctx, boolean march, int team) {
        ServerPlayer player = ctx.getSource().m_81373_() instanceof ServerPlayer p ? p : null;
        // The team argument has a minimum of 1, so 0 here means no id was given and the player's
        // own team is used.
        if (team == 0) team = player == null ? 0 : TeamManager.getTeamId(player.m_20148_());
        // The console has no player, so its own permission level decides; a player with level 2
        // may order any existing team, others only teams canCommandTeam allows.
        boolean allowed = player == null ? ctx.getSource().m_6761_(2) : player.m_20310_(2) || TeamOrders.canCommandTeam(player, team);
        if (!TeamManager.teamExists(team) || !allowed) {
            ctx.getSource().m_81352_(Component.m_237113_("Cannot order team " + team + " (no such team, or you do not command it)"));
            return 0;
        }
        // The console has no UUID, so the team's leader stands in as the commander.
        UUID commander = player != null ? player.m_20148_() : TeamManager.getLeaderUUID(team);
        if (march) TeamOrders.setMarchOrder(team, commander);
        else TeamOrders.setRetreatOrder(team, commander);
        TeamOrders.Order wanted = march ? TeamOrders.Order.MARCH : TeamOrders.Order.RETREAT;
        // The setters can leave the old order in place, so the result is checked afterwards: a
        // retreat request on a team that stays on MARCH reports "keeps MARCH (RETREAT is
        // disabled)" and returns 0.
        if (TeamOrders.getOrder(team) != wanted) {
            ctx.getSource().m_81352_(Component.m_237113_("Team " + team + " keeps " + TeamOrders.getOrder(team) + " (" + wanted + " is disabled)"));
            return 0;
        }
        // A copy is needed because team is reassigned above and so cannot be captured by the
        // lambda.
        int id = team;
        ctx.getSource().m_288197_(() -> Component.m_237113_("Team " + id + " order: " + wanted), true);
        return 1;
    }

    /* ---------- Alliances ---------- */

    private static int withPlayer(CommandContext<CommandSourceStack> ctx, String done, BiPredicate<ServerPlayer, ServerPlayer> action) {
        ServerPlayer other = named(ctx);
        // named has already reported an unknown player; on success the other player's name is
        // added to the text.
        return other == null ? 0 : ally(ctx, done + " (" + other.m_36316_().getName() + ")", me -> action.test(me, other));
    }

    /** AllianceManager answers only yes or no, so a refusal names the checks it makes. */
    private static int ally(CommandContext<CommandSourceStack> ctx, String done, Predicate<ServerPlayer> action) {
        // Wraps the fixed text in a supplier so both overloads share one path.
        return ally(ctx, () -> done, action);
    }

    private static int ally(CommandContext<CommandSourceStack> ctx, Supplier<String> done, Predicate<ServerPlayer> action) {
        ServerPlayer me = self(ctx);
        if (me == null) return 0;
        if (!action.test(me)) {
            ctx.getSource().m_81352_(Component.m_237113_("Refused: both sides must be team leaders, with a pending invite to accept,"
                    + " enough prestige, and no alliance already"));
            return 0;
        }
        // The text is built only after the action succeeds, which lets accuse describe the state
        // the action left behind.
        String text = done.get();
        ctx.getSource().m_288197_(() -> Component.m_237113_(text), true);
        return 1;
    }

    /** The verdict shows in the alliance: a guilty suspect's team is expelled, a false accusation costs prestige. */
    private static int accuse(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer suspect = named(ctx);
        // self is only asked once a suspect is found, so a failed command sends one error, not
        // two.
        ServerPlayer me = suspect == null ? null : self(ctx);
        if (me == null) return 0;
        int mine = TeamManager.getTeamId(me.m_20148_());
        int theirs = TeamManager.getTeamId(suspect.m_20148_());
        // Taken before the action runs, to compare with the alliance state afterwards.
        boolean allied = AllianceManager.isAllied(mine, theirs);
        String verdict = "Accusation of " + suspect.m_36316_().getName() + ": ";
        // Evaluated after betrayDetected: guilty when the two teams were allied before and are no
        // longer; otherwise not guilty, including when they were never allied. When betrayDetected
        // returns false, the generic refusal is shown instead of either verdict.
        return ally(ctx, () -> verdict + (allied && !AllianceManager.isAllied(mine, theirs) ? "guilty, their team is expelled"
                : "not guilty, you lose prestige"), p -> AllianceManager.betrayDetected(p, suspect));
    }

    private static int showPrestige(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer me = self(ctx);
        if (me == null) return 0;
        int prestige = AllianceManager.getPrestige(me);
        ctx.getSource().m_288197_(() -> Component.m_237113_("Prestige: " + prestige), false);
        // The command result is the prestige value itself rather than 1.
        return prestige;
    }

    private static int addPrestige(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer player = named(ctx);
        if (player == null) return 0;
        // The delta argument has no bounds, so a negative value lowers prestige.
        AllianceManager.addPrestige(player, IntegerArgumentType.getInteger(ctx, "delta"));
        ctx.getSource().m_288197_(() -> Component.m_237113_(player.m_36316_().getName() + " prestige: " + AllianceManager.getPrestige(player)), true);
        return 1;
    }

    private static int forceAlly(CommandContext<CommandSourceStack> ctx) {
        int a = IntegerArgumentType.getInteger(ctx, "teamA");
        int b = IntegerArgumentType.getInteger(ctx, "teamB");
        // ensureAlliedTeams is only called when both teams exist.
        if (TeamManager.teamExists(a) && TeamManager.teamExists(b)) AllianceManager.ensureAlliedTeams(a, b);
        // Success is judged by the alliance state afterwards, so a pair that was already allied
        // also reports success.
        if (!AllianceManager.isAllied(a, b)) {
            ctx.getSource().m_81352_(Component.m_237113_("Teams " + a + " and " + b + " cannot ally"));
            return 0;
        }
        ctx.getSource().m_288197_(() -> Component.m_237113_("Alliance of teams " + AllianceManager.getAllianceMembers(a)), true);
        return 1;
    }

    /* ---------- Diagnostics ---------- */

    private static int diagnostics(CommandContext<CommandSourceStack> ctx, int team) {
        // Global directive counters come first; the per-team section is added only when a team id
        // is given.
        StringBuilder out = new StringBuilder("Directives: records=").append(TeamDirectiveDiagnostics.totalRecords())
                .append(" dropped=").append(TeamDirectiveDiagnostics.droppedRecords())
                .append(" recent=").append(TeamDirectiveDiagnostics.recent().size())
                .append(" surfaces=").append(TeamDirectiveDiagnostics.surfaceCounts())
                .append(" reasons=").append(TeamDirectiveDiagnostics.reasonCounts());
        ShadowExecutionObserver.Entry shadow = ShadowExecutionObserver.latest();
        out.append("\nShadow: entries=").append(ShadowExecutionObserver.size()).append(" latest=").append(shadow);
        // 0 means no team argument was given (its minimum is 1).
        if (team > 0) {
            TeamDirectiveDiagnostics.Snapshot last = TeamDirectiveDiagnostics.get(team);
            out.append("\nTeam ").append(team).append(": order=").append(TeamOrders.getOrder(team))
                    .append(" shadowEntries=").append(ShadowExecutionObserver.teamCount(team)).append(" lastDirective=")
                    .append(last == null ? "none" : last.source + " " + last.requestedOrder + "->" + last.appliedOrder + " "
                            + last.outcome + " " + last.reason + " tick " + last.tick);
        }
        out.append("\nNav: ").append(NavRegionBuildScheduler.diagnostics());
        String perf = PerfDebug.getQuantifiedStatsLine();
        // A null stats line is shown as "no statistics" rather than the text "null".
        out.append("\n").append(perf == null ? "Quantified: no statistics" : perf);
        ctx.getSource().m_288197_(() -> Component.m_237113_(out.toString()), false);
        return 1;
    }

    /* ---------- Targets ---------- */

    /** Null = the server (console), which TeamManager lets manage every team. */
    private static ServerPlayer actor(CommandContext<CommandSourceStack> ctx) {
        // Unlike self, this sends no error, because the console is allowed to act here.
        return ctx.getSource().m_81373_() instanceof ServerPlayer p ? p : null;
    }

    private static ServerPlayer self(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().m_81373_() instanceof ServerPlayer p) return p;
        // Sent to the source before returning, so callers only need to return 0.
        ctx.getSource().m_81352_(Component.m_237113_("Only a player can do this (or name one: level 2)"));
        return null;
    }

    private static ServerPlayer named(CommandContext<CommandSourceStack> ctx) {
        String name = StringArgumentType.getString(ctx, "player");
        // Exact, case-sensitive match against each online player's name.
        for (ServerPlayer p : ctx.getSource().m_81377_().m_6846_().m_11314_()) {
            if (p.m_36316_().getName().equals(name)) return p;
        }
        ctx.getSource().m_81352_(Component.m_237113_("No player named " + name));
        return null;
    }

    /** For "mob" without a looked-at one, the nearest mob (with free, the nearest one in no team). */
    private static LivingEntity target(CommandContext<CommandSourceStack> ctx, boolean free) {
        String who = StringArgumentType.getString(ctx, "target");
        CommandSourceStack source = ctx.getSource();
        Entity found = null;
        // "mob" and "me" are checked before player names, so a player with either name cannot be
        // targeted by name.
        if (who.equals("mob")) {
            found = lookedAtMob(source);
            if (found == null) found = nearestMob(source, free);
        } else if (who.equals("me")) {
            found = source.m_81373_();
        } else {
            // Player names are tried first, so a player whose name is all digits resolves to the
            // player, not to an entity id.
            for (ServerPlayer p : source.m_81377_().m_6846_().m_11314_()) {
                if (p.m_36316_().getName().equals(who)) found = p;
            }
            try {
                // Digits are read as an entity id in the source's level, anything else as a UUID.
                // "12345678901" matches the digit pattern but overflows int; parseInt then throws
                // NumberFormatException, a subclass of IllegalArgumentException, so it is caught
                // and found stays null, as does a plain word that is not a UUID.
                if (found == null) found = who.matches("\\d+") ? source.m_81372_().m_6815_(Integer.parseInt(who))
                        : source.m_81372_().m_8791_(UUID.fromString(who));
            } catch (IllegalArgumentException ignored) {
                // neither an entity id nor a UUID
            }
        }
        // Entities that are not living, or not alive, end up in the same error as no match.
        if (found instanceof LivingEntity living && living.m_6084_()) return living;
        source.m_81352_(Component.m_237113_("No living entity found for '" + who + "'"));
        return null;
    }

    /** The mob within 16 blocks closest to the source entity's line of sight (within about 11 degrees). */
    private static Mob lookedAtMob(CommandSourceStack source) {
        Entity viewer = source.m_81373_();
        // A source with no entity, such as the console, gets null here, so "mob" falls back to
        // nearestMob.
        if (viewer == null) return null;
        Vec3 eye = viewer.m_20299_(1.0F);
        Vec3 look = viewer.m_20154_();
        Mob best = null;
        // Acts as a cosine threshold: only mobs whose direction from the eye has a dot product
        // above 0.98 with the look vector count, and the highest dot wins, so the mob nearest the
        // line of sight is chosen, not the nearest in distance.
        double bestDot = 0.98;
        // The search box is the viewer's box grown by 16 on every side, a cube rather than a
        // sphere.
        List<Mob> mobs = source.m_81372_().m_6443_(Mob.class, viewer.m_20191_().m_82400_(16.0), Mob::m_6084_);
        for (Mob mob : mobs) {
            AABB box = mob.m_20191_();
            Vec3 centre = new Vec3((box.f_82288_ + box.f_82291_) / 2, (box.f_82289_ + box.f_82292_) / 2, (box.f_82290_ + box.f_82293_) / 2);
            // The direction to the box centre is normalised first, so the dot product depends only
            // on the angle, not on distance.
            double dot = centre.m_82546_(eye).m_82541_().m_82526_(look);
            if (dot > bestDot) {
                bestDot = dot;
                best = mob;
            }
        }
        return best;
    }

    private static Mob nearestMob(CommandSourceStack source, boolean free) {
        Mob best = null;
        // Scans every entity the level yields, keeping the best so far; on a tie the one seen
        // first stays.
        for (Entity e : source.m_81372_().m_8583_()) {
            // With free set, mobs with a team id other than 0 are skipped; the comparison uses
            // m_20238_ against the source position for both mobs.
            if (e instanceof Mob mob && mob.m_6084_() && (!free || TeamManager.getTeamId(mob.m_20148_()) == 0) && (best == null || mob.m_20238_(source.m_81371_()) < best.m_20238_(source.m_81371_()))) best = mob;
        }
        return best;
    }

    private static String teamName(int team) {
        List<TeamManager.TeamSnapshot> teams = TeamManager.buildTeamStateForTeam(team).teams;
        // An empty string when the snapshot holds no team, so the assign message still prints.
        return teams.isEmpty() ? "" : teams.get(0).name;
    }
}
