package com.weldalin.apexcore.ai.intent;

import com.weldalin.apexcore.ai.WalkabilityGraph;
import com.weldalin.apexcore.team.TeamManager;
import com.weldalin.apexcore.team.TeamRole;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;

/**
 * Edge-level role-aware cost multiplier for intent-driven pathfinding.
 *
 * <p>Role classification:
 * <ul>
 *   <li>{@link Role#RANGED} — Pillager, ranged attacker or mob holding bow/crossbow/gun → prefers WINDOW (-35%), CLIMB_UP at y>=3 (-30%)</li>
 *   <li>{@link Role#MELEE}  — default zombie etc → discount FALL_DOWN (-10%) for faster descent</li>
 *   <li>{@link Role#FLANKER} — non-leader team member → favors WINDOW/CLIMB_UP</li>
 *   <li>{@link Role#NEUTRAL} — no modifier applied</li>
 * </ul>
 */
public final class RoleAwareCostModel {

    /** Mob combat role classification used to apply role-specific cost modifiers. */
    public enum Role { RANGED, MELEE, FLANKER, NEUTRAL }

    private RoleAwareCostModel() {}

    /**
     * Apply role-specific cost multiplier for a graph edge.
     *
     * <p>FALL_DOWN gets a small discount for MELEE so they prefer the lower-cost short-fall path.
     */
    public static double modifyCost(WalkabilityGraph.GraphEdge edge,
                                    Mob mob,
                                    BlockPos from,
                                    Role role,
                                    IntentContext ctx) {
        // Height gain of the edge from the caller's cell. Only CLIMB_UP uses it.
        int dy = edge.to.m_123342_() - from.m_123342_();
        double cost = edge.cost;

        // Multipliers only lower cost. Edge kinds other than CLIMB_UP, WINDOW and FALL_DOWN keep
        // the base cost.
        switch (edge.kind) {
            case CLIMB_UP -> {
                // Ranged mobs prefer elevated positions (higher vantage)
                if (role == Role.RANGED && dy >= 3) {
                    // RANGED gets -30% only on climbs of 3 or more, so shorter climbs keep full
                    // cost. Example: 4.0 becomes 2.8.
                    cost *= 0.70;
                } else if (role == Role.FLANKER) {
                    // Flankers prefer elevated routes
                    cost *= 0.85;
                }
            }
            case WINDOW -> {
                // Flankers and targets-in-building get the discount
                if (role == Role.FLANKER || (ctx != null && ctx.targetInBuilding)) {
                    // A target in a building gives every role the -65% window discount, ranged
                    // included, ahead of the -35% below. Example: 4.0 becomes 1.4 rather than 2.6.
                    cost *= 0.35;
                } else if (role == Role.RANGED) {
                    // Ranged mobs prefer windows for positioning
                    cost *= 0.65;
                }
            }
            // Only MELEE changes FALL_DOWN cost: 4.0 becomes 3.6.
            case FALL_DOWN -> {
                // MELEE mobs prefer faster descent
                if (role == Role.MELEE) cost *= 0.90;
            }
            default -> { /* no modifier for other kinds */ }
        }
        return cost;
    }

    /**
     * Detect role from mob properties. Defaults to {@link Role#MELEE}.
     */
    public static Role detect(Mob mob) {
        // A null mob gets NEUTRAL, not the MELEE default.
        if (mob == null) {
            return Role.NEUTRAL;
        }

        // Check for ranged mob type: Pillager or entities with bow/crossbow in main hand
        if (isRanged(mob)) {
            // The ranged check runs before the team lookup, so a ranged team member, leader or
            // not, stays RANGED.
            return Role.RANGED;
        }

        // Check for flanker role via TeamManager
        // (if mob is on a team, assume it might be flanking [follower role])
        try {
            // A team id above 0 means the mob is on a team. Leaders get no modifier and every
            // other member is FLANKER. Any error here falls through to MELEE.
            if (TeamManager.getTeamId(mob.m_20148_()) > 0) {
                // On a team, assume follower or flanker role
                TeamRole tr = TeamManager.getRole(mob.m_20148_());
                if (tr == TeamRole.LEADER) {
                    return Role.NEUTRAL;  // Leaders neutral
                }
                // Followers and other team mobs: assume flanker behavior
                return Role.FLANKER;
            }
        } catch (Throwable t) {
            // TeamManager not ready; fall through to defaults
        }

        // Default: melee
        return Role.MELEE;
    }

    /**
     * Check if mob is ranged (Pillager, bow/crossbow/gun wielder).
     */
    private static boolean isRanged(Mob mob) {
        // Check entity type: Pillager
        if (mob instanceof Pillager) {
            return true;
        }

        // Check if mob implements RangedAttackMob interface (pillager, skeleton with bow, etc.).
        if (mob instanceof RangedAttackMob) {
            return true;
        }

        // Check item in main hand
        ItemStack main = mob.m_21205_();
        // Only the main hand is checked.
        if (main.m_41720_() instanceof BowItem) {
            return true;
        }
        if (main.m_41720_() instanceof CrossbowItem) {
            return true;
        }

        // Check gun items from other mods (registry name contains "gun", "rifle", etc.)
        try {
            // Substring match on the lowercased registry id, so any id containing one of these
            // words ("gun" not followed by a letter) counts as ranged. If the lookup fails, this
            // test does not mark the mob as ranged.
            String regName = main.m_41720_().m_204114_().m_205785_().m_135782_().toString().toLowerCase();
            if (regName.matches(".*gun(?![a-z]).*") || regName.contains("rifle") || regName.contains("pistol") ||
                regName.contains("smg") || regName.contains("shotgun") || regName.contains("sniper")) {
                return true;
            }
        } catch (Throwable ignored) {
            // Registry lookup failed; fall through
        }

        return false;
    }
}
