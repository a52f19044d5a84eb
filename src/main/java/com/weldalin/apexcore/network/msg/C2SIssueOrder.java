package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.alliance.AllianceManager;
import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.TeamManager;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client-to-server request to set a team order. Only the order ordinal and target team id are
 * sent. All permission, config and target checks happen on the server in handle.
 */
public class C2SIssueOrder {
  public final int orderOrdinal;
  public final int targetTeamId; // 0 = own team, >0 = command another team

  public C2SIssueOrder(int orderOrdinal) { 
    this.orderOrdinal = orderOrdinal; 
    this.targetTeamId = 0;
  }
  
  public C2SIssueOrder(int orderOrdinal, int targetTeamId) { 
    this.orderOrdinal = orderOrdinal; 
    this.targetTeamId = targetTeamId;
  }

  public static void encode(C2SIssueOrder msg, FriendlyByteBuf buf) {
    // Write order must match decode: ordinal first, then target team id.
    buf.m_130130_(msg.orderOrdinal);
    buf.m_130130_(msg.targetTeamId);
  }
  public static C2SIssueOrder decode(FriendlyByteBuf buf) {
    // Java evaluates arguments left to right, so the first read fills orderOrdinal and the second
    // fills targetTeamId, matching encode.
    return new C2SIssueOrder(buf.m_130242_(), buf.m_130242_());
  }

  public static void handle(C2SIssueOrder msg, Supplier<NetworkEvent.Context> ctxSup) {
    NetworkEvent.Context ctx = ctxSup.get();
    ServerPlayer sender = ctx.getSender();
    // Without a sending player there is no one to authorize, so the packet is marked handled and
    // dropped.
    if (sender == null) {
      ctx.setPacketHandled(true);
      return;
    }

    // The body runs later on the server thread. Everything below is skipped silently on any failed
    // check, and the client gets no reply.
    ctx.enqueueWork(() -> {
      // Server enforces authorization
      if (!TeamOrders.isLeader(sender)) return;

      // Clamps a client-supplied ordinal instead of throwing. For example, -5 selects the first
      // constant and 99 selects the last one.
      TeamOrders.Order order = TeamOrders.Order.values()[
        Math.max(0, Math.min(TeamOrders.Order.values().length - 1, msg.orderOrdinal))
      ];
      // Server-side config guard
      if (!com.weldalin.apexcore.config.TeamConfig.COMMON.isDirectiveEnabled(order)) {
        return;
      }
      // Record directive order triangulation signal
      try {
        // Runs after the leader and config checks but before the cross-team check, so a rejected
        // cross-team command still records a signal. Errors are swallowed so the order still
        // proceeds.
        com.weldalin.apexcore.orders.TeamTriangulationManager.recordDirectiveSignal(sender);
      } catch (Throwable ignored) {}

      // Determine target team: if cross-team command, use target team, otherwise use sender's team
      int teamId;
      // Zero and negative target ids both fall back to the sender's own team.
      if (msg.targetTeamId > 0) {
        // Cross-team command: verify sender has permission via canCommandTeam
        if (!TeamOrders.canCommandTeam(sender, msg.targetTeamId)) {
          // Invalid cross-team command - reject silently
          return;
        }
        teamId = msg.targetTeamId;
      } else {
        // Own team command (default)
        teamId = TeamManager.getTeamId(sender.m_20148_());
      }

      TeamOrders.Order newOrder = TeamOrders.Order.NONE;
      // Stays 0 if reading the game time throws. Later branches re-read the time without that
      // guard.
      long now = 0L;
      // Current game time, 0 if unavailable
      try { now = sender.m_9236_().m_46467_(); } catch (Throwable ignored) { now = 0L; }
      switch (order) {
            
        case RETREAT -> {
          newOrder = TeamOrders.Order.RETREAT;
          // Clean up any existing suppression targets
          com.weldalin.apexcore.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
          // Set RETREAT order
          TeamOrders.setRetreatOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
        }
        case MARCH -> {
          newOrder = TeamOrders.Order.MARCH;
          // Clean up any existing suppression targets
          com.weldalin.apexcore.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
          // Set MARCH order
          TeamOrders.setMarchOrderFromPlayer(teamId, sender.m_20148_(), sender.m_20148_(), now);
        }

        case ONSLAUGHT, AMBUSH, SUPPRESSION -> {
          // Prefer a looked-at entity, then a stored threat, then (AMBUSH/SUPPRESSION) a position
          TeamOrders.ThreatInfo t = TeamOrders.getLastThreat(teamId);

          // Also check own team's threats for allied teams (for cross-team commands)
          int ownTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(sender.m_20148_());
          
          // Check what player is looking at
          net.minecraft.world.phys.Vec3 from = sender.m_20299_(1.0f);
          net.minecraft.world.phys.Vec3 look = sender.m_20154_();
          // The look ray is 48 blocks long, so `to` lies 48 blocks from the eyes along the view
          // direction.
          double reach = 48.0D;
          net.minecraft.world.phys.Vec3 to = from.m_82549_(look.m_82490_(reach));
          
          // First check for entity hit
          net.minecraft.world.entity.LivingEntity lookedAtEntity = null;
          // Despite its name, this is a block raycast using collision shapes and ignoring fluids.
          // Its hit point bounds the entity search.
          net.minecraft.world.phys.BlockHitResult entityHit = sender.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
              from, to, 
              net.minecraft.world.level.ClipContext.Block.COLLIDER, 
              net.minecraft.world.level.ClipContext.Fluid.NONE, 
              sender));
          // Entities are searched up to the block hit, or up to full reach when looking into
          // open air.
          if (entityHit != null) {
            // The box runs from the eyes to the block hit (or `to`). An entity anywhere in it can
            // qualify, not only one on the look line, and the nearest valid entity wins.
            var entities = new java.util.ArrayList<>(sender.m_9236_().m_6443_(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(from,
                    entityHit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK ? entityHit.m_82450_() : to),
                ent -> ent != sender && ent.m_6084_()));
            entities.sort(java.util.Comparator.comparingDouble(e -> e.m_20299_(1.0f).m_82554_(from)));
            
            for (var ent : entities) {
              var entityClip = new net.minecraft.world.level.ClipContext(from, ent.m_20299_(1.0f),
                  net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, sender);
              var entityBlockHit = sender.m_9236_().m_45547_(entityClip);
              // Accept the entity when the eye-to-eye ray reaches it unblocked, or when the first
              // block hit lies beyond the entity's eyes.
              if (entityBlockHit == null || entityBlockHit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK || 
                  entityBlockHit.m_82450_().m_82554_(from) > ent.m_20299_(1.0f).m_82554_(from)) {
                
                // Check if this entity is valid target (not teammate)
                int entityTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(ent.m_20148_());
                // Same value as ownTeam, recomputed for each entity.
                int senderTeam = com.weldalin.apexcore.team.TeamManager.getTeamId(sender.m_20148_());
                // Not own team; allied teams only if secretly hostile
                if (entityTeam != senderTeam) {
                  boolean isValidTarget = true;
                  // Team 0 entities count as targets whenever the sender's team differs. If both
                  // are 0, the earlier equality check already skipped the entity.
                  if (entityTeam != 0) {
                    // Target is a tribe - check alliance status
                    if (com.weldalin.apexcore.alliance.AllianceManager.isAllied(senderTeam, entityTeam)) {
                      // Allow if secretly hostile
                      if (!com.weldalin.apexcore.alliance.AllianceManager.isSecretHostile(senderTeam, entityTeam)) {
                        isValidTarget = false; // Allied and not secretly hostile - cannot target
                      }
                    }
                  }
                  // Non-tribe entities (entityTeam == 0) are always valid targets
                  
                  if (isValidTarget) {
                    lookedAtEntity = ent;
                    break;
                  }
                }
              }
            }
          }
          
          // If cross-team command, also check own team's last threat (from own team's members)
          if (msg.targetTeamId > 0) {
            // Cross-team: the sender's team's last threat replaces the commanded team's when it is
            // strictly newer. On equal times the commanded team's threat is kept.
            TeamOrders.ThreatInfo ownThreat = TeamOrders.getLastThreat(ownTeam);
            if (ownThreat != null) {
              // Use the more recent threat
              if (t == null || ownThreat.time > t.time) {
                t = ownThreat;
              }
            }
          } else {
            // For own team commands: also check allied teams' last threats
            Set<Integer> alliedTeams = AllianceManager.getAllianceMembers(ownTeam);
            if (alliedTeams != null && !alliedTeams.isEmpty()) {
              for (int allyTeamId : alliedTeams) {
                // Here teamId equals ownTeam, so its threat is already in t and is skipped.
                if (allyTeamId == ownTeam) continue;
                TeamOrders.ThreatInfo allyThreat = TeamOrders.getLastThreat(allyTeamId);
                if (allyThreat != null) {
                  // Use the most recent threat from allied teams
                  if (t == null || allyThreat.time > t.time) {
                    // Keeps the newest threat by time across the own team and all allies.
                    t = allyThreat;
                  }
                }
              }
            }
          }
          
          // Entity target found - use it
          if (lookedAtEntity != null) {
            // Re-read without the guard used for the earlier time read.
            now = sender.m_9236_().m_46467_();
            // The looked-at entity is recorded as the commanded team's threat with the current
            // time, then the order is set.
            TeamOrders.reportThreat(teamId, lookedAtEntity.m_20182_(), lookedAtEntity.m_5446_().getString(), now, lookedAtEntity.m_20148_());
            newOrder = order;
            TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
            
            // Handle suppression targets if needed
            if (order == TeamOrders.Order.SUPPRESSION) {
              net.minecraft.world.level.Level levelImpl = sender.m_9236_();
              if (levelImpl instanceof net.minecraft.server.level.ServerLevel serverLevelImpl) {
                net.minecraft.world.phys.Vec3 spawnPos = lookedAtEntity.m_20182_();
                if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                  com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] SUPPRESSION (Entity Target): Player {} targeting entity {} at position {}", 
                      sender.m_7755_().getString(), lookedAtEntity.m_7755_().getString(), spawnPos);
                }
                // Suppression targets are placed at the entity's position, only when the level is
                // a server level.
                com.weldalin.apexcore.ai.TeamSuppressionGoal.spawnSuppressionTargets(teamId, spawnPos, serverLevelImpl);
              }
            }
            
            // Debug message
            if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
              com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}",
                  order, teamId, lookedAtEntity.m_5446_().getString());
            }
          } else if (t != null && order != TeamOrders.Order.SUPPRESSION) {
            // No entity target found - check for stored threat
            now = sender.m_9236_().m_46467_();
            // The stored threat is copied to the commanded team with a fresh time. SUPPRESSION
            // never uses a stored threat and falls through to position targeting.
            TeamOrders.reportThreat(teamId, t.pos, t.name, now, t.entityUuid);
            newOrder = order;
            TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
            
            // Debug message
            if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
              com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] {} issued to team {} with entity target: {}",
                  order, teamId, t.name);
            }
          } else {
            // No target found - fail based on order type
            // - AMBUSH/SUPPRESSION: position only (no entity needed)
            // - ONSLAUGHT: target only (requires an entity)
            if (order == TeamOrders.Order.AMBUSH || order == TeamOrders.Order.SUPPRESSION) {
              // AMBUSH/SUPPRESSION: position-based targeting
              net.minecraft.world.phys.BlockHitResult hit = sender.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
                  from, to, 
                  net.minecraft.world.level.ClipContext.Block.COLLIDER, 
                  net.minecraft.world.level.ClipContext.Fluid.NONE, 
                  sender));
              
              // If the ray hits no block, the full-reach end point `to` is used.
              net.minecraft.world.phys.Vec3 dirPos = (hit == null || hit.m_6662_() != net.minecraft.world.phys.HitResult.Type.BLOCK) ? 
                  to : hit.m_82450_();
              
              now = sender.m_9236_().m_46467_();
              String posName = order == TeamOrders.Order.SUPPRESSION ? "Target Position" : "Ambush Position";
              // A null entity UUID marks this threat as a position rather than an entity.
              TeamOrders.reportThreat(teamId, dirPos, posName, now, null);
              newOrder = order;
              TeamOrders.setOrderFromPlayer(teamId, newOrder, sender.m_20148_(), now);
              
              // Create temporary suppression targets at the director position if SUPPRESSION
              if (order == TeamOrders.Order.SUPPRESSION) {
                net.minecraft.world.level.Level levelImpl = sender.m_9236_();
                if (levelImpl instanceof net.minecraft.server.level.ServerLevel serverLevelImpl) {
                  if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                    com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] SUPPRESSION: Player {} looking from {} towards {} (reach: {})",
                        sender.m_7755_().getString(), from, to, reach);
                    com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] SUPPRESSION: Hit result = {}, spawning at position {}",
                        hit.m_6662_(), dirPos);
                  }
                  com.weldalin.apexcore.ai.TeamSuppressionGoal.spawnSuppressionTargets(teamId, dirPos, serverLevelImpl);
                }
              }
              
              // Debug message for position-based order
              if (com.weldalin.apexcore.config.TeamConfig.COMMON.debug.get()) {
                com.weldalin.apexcore.ApexCoreMod.LOGGER.info("[Orders] {} issued to team {} with position target at {}",
                    order, teamId, dirPos);
              }
            } else {
              // ONSLAUGHT: require entity target, hold position if no entity found
              if (order == TeamOrders.Order.ONSLAUGHT) {
                com.weldalin.apexcore.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                sender.m_5661_(Component.m_237113_("§e[Team] No target found. Holding position."), true);
                // `now` here is still the guarded value from before the switch, possibly 0.
                TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
              } else {
                com.weldalin.apexcore.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
                TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
              }
            }
          }
        }

        case PINCER -> {
          // Requires explicit focus; base direction runs horizontally from focus toward the leader
          net.minecraft.world.entity.LivingEntity focus = null;
          try { focus = com.weldalin.apexcore.orders.TeamPingManager.getActiveTargetEntity(teamId); } catch (Throwable ignored) {}
          if (focus != null && focus.m_6084_()) {
            boolean bad = false;
            try {
              if (focus instanceof net.minecraft.world.entity.decoration.ArmorStand) bad = true;
              if (com.weldalin.apexcore.util.SuppressionDummyUtil.isSuppressionDummy(focus)) bad = true;
              int tt = com.weldalin.apexcore.team.TeamManager.getTeamId(focus.m_20148_());
              // Suppression dummies carry team id -(teamId + 1). For example, team 3's dummies are
              // -4 and may not be a PINCER focus.
              if (teamId > 0 && tt == -(teamId + 1)) bad = true; // own suppression dummy
            } catch (Throwable ignored) {}

            if (bad) {
              sender.m_5661_(net.minecraft.network.chat.Component.m_237113_("§e[Team] PINCER target invalid."), true);
              TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
              newOrder = TeamOrders.Order.NONE;
              // Leaves the switch. The HUD then shows "Hold".
              break;
            }
            net.minecraft.world.phys.Vec3 anchor = focus.m_20182_();
            
            // The sender's position is the fallback when the leader is missing, dead, or the
            // lookup throws.
            net.minecraft.world.phys.Vec3 baseFrom = sender.m_20182_();
            try {
                net.minecraft.world.entity.LivingEntity leader =
                    com.weldalin.apexcore.team.TeamManager.getLeaderEntity(teamId);
    
                if (leader != null && leader.m_6084_()) {
                    baseFrom = leader.m_20182_();
                }
            } catch (Throwable ignored) {}
            
            // Horizontal direction from the anchor toward the leader. For example, anchor
            // (10,64,10) and leader (13,70,14) give (3,6,4), flattened to (3,0,4) and normalized
            // to (0.6,0,0.8).
            net.minecraft.world.phys.Vec3 base = baseFrom.m_82546_(anchor);
            base = new net.minecraft.world.phys.Vec3(base.f_82479_, 0.0, base.f_82481_);
            // A leader directly above, below or on the anchor gives a near-zero vector. +Z is used
            // so the normalized direction is defined.
            if (base.m_82556_() < 1.0e-6) base = new net.minecraft.world.phys.Vec3(0.0, 0.0, 1.0);
            base = base.m_82541_();
            com.weldalin.apexcore.orders.TeamOrders.setPincerOrderFromPlayer(teamId, focus.m_20148_(), anchor, base, sender.m_20148_(), now);
            newOrder = TeamOrders.Order.PINCER;
          } else {
            sender.m_5661_(net.minecraft.network.chat.Component.m_237113_("§e[Team] No focus target for PINCER."), true);
            TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
            newOrder = TeamOrders.Order.NONE;
          }
        }
        // Covers NONE and any other order: suppression targets are removed and the order cleared.
        default -> {
          newOrder = TeamOrders.Order.NONE;
          // Clean up any existing suppression targets
          com.weldalin.apexcore.ai.TeamSuppressionGoal.removeTeamSuppressionTargets(teamId);
          // Clear any previous order
          TeamOrders.clearFromPlayer(teamId, sender.m_20148_(), now);
        }
      }

      // HUD echo to team members
      net.minecraft.server.MinecraftServer server =
        net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
      if (server != null) {
        // Every path that ended in NONE, including failed targeting, shows "Hold".
        String s = switch (newOrder) {
          case RETREAT -> "RETREAT";
          case MARCH -> "March!";
          case ONSLAUGHT -> "Onslaught!";
          case AMBUSH -> "Ambush";
          case SUPPRESSION -> "Suppression!";
          case PINCER -> "Pincer";
          default -> "Hold";
        };
        // Only online members of the commanded team get the HUD. On a cross-team command, the
        // sender's own team is not notified.
        for (ServerPlayer sp : server.m_6846_().m_11314_()) {
          int tid = com.weldalin.apexcore.team.TeamManager.getTeamId(sp.m_20148_());
          if (tid == teamId) {
            com.weldalin.apexcore.network.NetworkHandler.sendTo(sp, new S2CShowOrderHud(s));
          }
        }
      }
    });

    // Marked handled right after queueing, before the queued work has run.
    ctx.setPacketHandled(true);
  }
}
