/*
 * Constructing Common runs every define and every bare push/pop block top to bottom on one
 * builder. Where a line sits therefore fixes the TOML path of its value, and the static SPEC is
 * then built from that filled builder. Each public field is a handle that the rest of the mod
 * reads with get(); only the authority mode is private, and it is read through hierarchicalMode().
 * isDirectiveEnabled and isLookoutDirectiveEnabled combine the orders master switch with the
 * per-directive switches. forceMandatoryQuantifiedPerformance sets four performance switches to
 * true in memory, and the three speeds kept as text are checked by isNumber rather than by a
 * range.
 */
package com.weldalin.apexcore.config;

import com.weldalin.apexcore.orders.TeamOrders;
import com.weldalin.apexcore.team.execution.AuthorityMode;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.common.ForgeConfigSpec.BooleanValue;
import net.minecraftforge.common.ForgeConfigSpec.ConfigValue;
import net.minecraftforge.common.ForgeConfigSpec.DoubleValue;
import net.minecraftforge.common.ForgeConfigSpec.EnumValue;
import net.minecraftforge.common.ForgeConfigSpec.IntValue;

/**
 * The COMMON config, registered by ApexCoreMod as team_management/sat-team-common.toml. Values are
 * defined in file order by the field initializers of Common; the blocks between them open and
 * close the [sections].
 */
public final class TeamConfig {
    /**
     * Must stay above SPEC. Static fields are initialized in text order, so SPEC's initializer
     * sees a fully constructed Common only because this line runs first and finishes every define
     * and section block before SPEC reads COMMON.b.
     */
    public static final Common COMMON = new Common();
    /**
     * build() captures the layout defined up to this point. b is private to Common but can be
     * reached here because nested members share access inside TeamConfig. A define made on b after
     * this line would not be part of SPEC.
     */
    public static final ForgeConfigSpec SPEC = COMMON.b.build();

    /**
     * There are no instances; everything is reached through the static COMMON and SPEC.
     */
    private TeamConfig() {}

    /** Speeds kept as text must still read as a number, or the default is used. */
    private static boolean isNumber(Object o) {
        // The parsed number is thrown away; parsing only tests the value. The instanceof check
        // then rejects values that parse but are not text, such as a number written unquoted in
        // the file.
        try {
            // String.valueOf never throws here, since a null becomes the text null, which then
            // fails to parse. parseDouble trims surrounding whitespace and also accepts forms like
            // NaN, Infinity and 1e3, so " 1.25 " and "NaN" both reach the instanceof check.
            Double.parseDouble(String.valueOf(o));
            // Example: the text "1.25" parses and is a String, so the result is true; a Double
            // 1.25 parses too but fails instanceof, so the result is false.
            return o instanceof String;
        } catch (NumberFormatException e) {
            // Any text that is not a number, such as "fast" or an empty string, ends up here.
            return false;
        }
    }

    /**
     * Constructing Common is what defines the keys: its field initializers call b in declaration
     * order, interleaved with the instance blocks that push and pop sections. TeamConfig builds
     * SPEC from COMMON's builder.
     */
    public static final class Common {
        /**
         * Must be the first field. Every later initializer and instance block uses b, and using b
         * above its own declaration would be an illegal forward reference.
         */
        private final ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        /**
         * This is a top-level key, because no section has been pushed yet. It has no validator, so
         * any text is accepted.
         */
        public final ConfigValue<String> configVersion = b.comment("Config layout version; startup migrates an older file and stamps this one.").define("config_version", "1.6.1");
        /**
         * Top-level key debug, off by default; it sits beside config_version, not inside any
         * section.
         */
        public final BooleanValue debug = b.comment("Logs verbose AI decisions for troubleshooting.").define("debug", false);
        /**
         * This is the last top-level key; each value from here on sits inside a section opened by
         * the block that follows.
         */
        public final BooleanValue preventPassiveTargeting = b.comment("Team mobs never target entities that belong to no team.").define("prevent_passive_targeting", true);

        { b.comment("Team membership, roles and friendly fire.").push("teams"); }
        /**
         * Full path teams.allow_friendly_fire, default off. Allied teams use their own key,
         * alliance.friendly_fire, so the two settings are independent.
         */
        public final BooleanValue allowFriendlyFire = b.comment("Members of the same team can damage each other.").define("allow_friendly_fire", false);
        /**
         * Path teams.auto_assign_leader_and_edge, on by default.
         */
        public final BooleanValue autoAssignLeaderAndEdge = b.comment("A new leader and new edge scouts are picked when the old ones die.").define("auto_assign_leader_and_edge", true);
        /**
         * Path teams.real_leader_mode, on by default. Its text ties it to the edge scouts
         * configured under edge_report.
         */
        public final BooleanValue realLeaderMode = b.comment("The leader commands: edges scout and report, the rest follow its orders.").define("real_leader_mode", true);
        public final BooleanValue useScoreboardGlowColor = b.comment("Highlight glow takes the colour of the mob's scoreboard team.").define("use_scoreboard_glow_color", true);
        { b.pop(); }

        { b.comment("Alliances between teams, gated by the leaders' prestige.").push("alliance"); }
        /**
         * Its key is only friendly_fire, and its full path is alliance.friendly_fire, which keeps
         * it apart from teams.allow_friendly_fire.
         */
        public final BooleanValue allianceFriendlyFire = b.comment("Allied teams can damage each other.").define("friendly_fire", false);
        /**
         * The range is 0 to 1000000 and the default is 10. Nothing keeps prestige_to_detect above
         * this value; each of the two is checked only against its own range.
         */
        public final IntValue alliancePrestigeToJoin = b.comment("Prestige both leaders need before their teams can ally.").defineInRange("prestige_to_join", 10, 0, 1000000);
        /**
         * Default 30, three times the join requirement above. A file can set it lower, because the
         * two ranges are checked separately.
         */
        public final IntValue alliancePrestigeToDetect = b.comment("Prestige a leader needs to expose a secretly hostile ally.").defineInRange("prestige_to_detect", 30, 0, 1000000);
        { b.pop(); }

        { b.comment("Team directives (retreat, onslaught, ambush, march, suppression, pincer, lookout).").push("orders"); }
        /**
         * Path orders.enabled. It is read through isDirectiveEnabled and isLookoutDirectiveEnabled
         * below. When it is off, every directive except NONE and null is refused, whatever the
         * per-directive switches say.
         */
        public final BooleanValue ordersEnabled = b.comment("Master switch for all team directives.").define("enabled", true);
        /**
         * Range 0 to 1000000. The default is 0, so contacts never expire as order context unless a
         * file sets a positive number of ticks.
         */
        public final IntValue orderContactTtlTicks = b.comment("Ticks an enemy contact stays valid as order context; 0 never expires it.").defineInRange("contact_ttl_ticks", 0, 0, 1000000);
        /**
         * Private, so other code reaches it only through hierarchicalMode(). Its default is
         * SHADOW, which is also the mode that hierarchical_diagnostics refers to.
         */
        private final EnumValue<AuthorityMode> hierarchicalAuthorityMode = b.comment("Authority of the hierarchical executor: LEGACY goals only, SHADOW observes beside them, TARGET_FIRE and FULL let it command.").defineEnum("hierarchical_mode", AuthorityMode.SHADOW);
        /**
         * Its text limits it to SHADOW, and SHADOW is the default mode, but this switch itself is
         * off by default.
         */
        public final BooleanValue hierarchicalDiagnostics = b.comment("Records shadow-execution diagnostics while the hierarchical mode is SHADOW.").define("hierarchical_diagnostics", false);
        { b.pop(); }

        { b.comment("Edge scouts that check sounds and report threats to the leader.").push("edge_report"); }
        /**
         * Path edge_report.enabled. It shares the key name enabled with several other sections;
         * only the section keeps them apart.
         */
        public final BooleanValue edgeReportEnabled = b.comment("Edge scouts report threats to their leader.").define("enabled", true);
        public final BooleanValue edgeScoutToSound = b.comment("Edge scouts walk towards heard sounds to check them.").define("scout_to_sound", true);
        /**
         * The range is 0.5 to 64 blocks. By default a scout within 6 blocks of its point counts as
         * arrived.
         */
        public final DoubleValue edgeReportArrivalRadius = b.comment("Distance in blocks at which a scout counts as arrived.").defineInRange("arrival_radius", 6.0, 0.5, 64.0);
        /**
         * Range 0 to 1000000, default 0. Out of the box, reports from one scout are therefore not
         * spaced apart at all.
         */
        public final IntValue edgeReportCooldownTicks = b.comment("Ticks between two reports of one scout; 0 does not throttle.").defineInRange("cooldown_ticks", 0, 0, 1000000);
        { b.pop(); }

        { b.comment("Team pings and the shared focus target.").push("ping"); }
        public final BooleanValue enableTeamPingSystem = b.comment("Members ping enemies so the team focuses them.").define("enabled", true);
        /**
         * Path ping.only_from_leaders_and_edges, on by default. Leaders and edge scouts are the
         * roles that teams.auto_assign_leader_and_edge refills.
         */
        public final BooleanValue pingOnlyFromLeadersAndEdges = b.comment("Only leaders and edge scouts may ping.").define("only_from_leaders_and_edges", true);
        public final BooleanValue pingFocusRequiresVisibility = b.comment("A pinged target is focused only while a member can see it.").define("focus_requires_visibility", true);
        /**
         * Example by its text: with a value of 8, teams of 8 or more members get no ping focus,
         * while a team of 7 still does. The default 0 keeps focus for teams of every size.
         */
        public final IntValue pingDisableWhenTeamSizeAtLeast = b.comment("Teams this large or larger take no ping focus; 0 never disables it.").defineInRange("disable_when_team_size_at_least", 0, 0, 10000);
        public final BooleanValue pingSmartSwitchEnabled = b.comment("Members may switch from the pinged target to a closer threat.").define("smart_switch_enabled", false);
        /**
         * Range 0 to 1000000, default 0. It only matters while smart_switch_enabled is on, and
         * that switch is off by default.
         */
        public final IntValue pingSmartSwitchCooldownTicks = b.comment("Ticks between two smart switches of one member.").defineInRange("smart_switch_cooldown_ticks", 0, 0, 1000000);
        public final BooleanValue enablePingWheelIntegration = b.comment("Ping Wheel pings by players feed the team ping system.").define("ping_wheel_integration", true);
        /**
         * Only relevant while ping_wheel_integration is on. Both switches default to on.
         */
        public final BooleanValue pingWheelCoordinateOnlyMobPings = b.comment("Ping Wheel pings on mobs are forwarded as a position only.").define("ping_wheel_coordinate_only_mob_pings", true);
        { b.pop(); }

        { b.comment("Deserters: members that stray from their team.").push("deserter"); }
        public final BooleanValue deserterAutoPromoteByDistance = b.comment("A member too far from its leader for too long becomes a deserter.").define("auto_promote_by_distance", true);
        /**
         * The range is 0 to 1024 and the default is 64. Both this value and grace_ticks can turn
         * promotion off at 0, so promotion needs both above zero and auto_promote_by_distance on.
         */
        public final DoubleValue deserterDistanceThreshold = b.comment("Distance in blocks from the leader that counts as too far; 0 disables promotion.").defineInRange("distance_threshold", 64.0, 0.0, 1024.0);
        /**
         * Example by its text, using the defaults: a member that stays more than 64 blocks from
         * its leader for over 200 ticks (ten seconds at 20 ticks per second) becomes a deserter.
         */
        public final IntValue deserterGraceTicks = b.comment("Ticks a member may stay too far before it deserts; 0 disables promotion.").defineInRange("grace_ticks", 200, 0, 1000000);
        /**
         * Off by default. Its text names the flee goal as one of the goals removed when it is on.
         */
        public final BooleanValue deserterDisableTeamGoals = b.comment("Deserters get no goals at all, not even the flee goal.").define("disable_team_goals", false);
        { b.pop(); }

        { b.comment("Fleeing from unseen attackers and finding cover.").push("flee"); }
        /**
         * Kept as text and checked only by isNumber, so no range applies: "0" or "-3" pass as
         * readily as "1.25". Code that uses it must parse the text itself.
         */
        public final ConfigValue<String> saFleeFromUnseenSpeed = b.comment("Speed of Sound Attract's flee goal, as a number.").define("sound_attract_speed", "1.25", TeamConfig::isNumber);
        /**
         * Validated the same way as sound_attract_speed, and both default to the text 1.25. They
         * are separate keys, so one can change without the other.
         */
        public final ConfigValue<String> fallbackFleeSpeed = b.comment("Speed of the built-in flee goal used without Sound Attract, as a number.").define("fallback_speed", "1.25", TeamConfig::isNumber);
        public final BooleanValue fleeSeekTeammatePriority = b.comment("A fleeing mob runs to a nearby teammate before looking for cover.").define("seek_teammate_priority", true);
        /**
         * The range is 1 to 256 blocks and the default is 24. The search for a teammate uses a
         * wider default than the 16-block cover search below.
         */
        public final DoubleValue fleeSeekTeammateRadius = b.comment("Radius in blocks searched for a teammate to flee to.").defineInRange("seek_teammate_radius", 24.0, 1.0, 256.0);
        public final DoubleValue fleeCoverSearchRadius = b.comment("Radius in blocks searched for cover.").defineInRange("cover_search_radius", 16.0, 1.0, 64.0);
        /**
         * Narrow range of 1 to 4 blocks, default 2.
         */
        public final IntValue fleeCoverMinBlockingHeight = b.comment("Blocks of height a cover must block.").defineInRange("cover_min_blocking_height", 2, 1, 4);
        /**
         * It shares its defaults (16 blocks, height 2, 48 samples) with the ambush cover search
         * below. The keys are separate, so changing flee cover leaves ambush cover alone.
         */
        public final IntValue fleeCoverMaxSamples = b.comment("Positions sampled per cover search.").defineInRange("cover_max_samples", 48, 1, 1024);
        { b.pop(); }

        { b.comment("Cover search.").push("cover"); }
        /**
         * Example by its text: with the flee search's 48 samples and 16 checked per tick, one
         * search spreads over 3 ticks.
         */
        public final IntValue coverSamplesPerTick = b.comment("Cover candidates checked per tick; a search spreads over several ticks.").defineInRange("samples_per_tick", 16, 1, 1024);
        { b.pop(); }

        { b.comment("The ambush (guerrilla) directive.").push("ambush"); }
        /**
         * Path ambush.detection_range; the range is 1 to 256 blocks and the default is 24.
         */
        public final DoubleValue ambushDetectionRange = b.comment("Range in blocks at which hidden members spring the ambush.").defineInRange("detection_range", 24.0, 1.0, 256.0);
        public final DoubleValue ambushCoverSearchRadius = b.comment("Radius in blocks searched for ambush cover.").defineInRange("cover_search_radius", 16.0, 1.0, 64.0);
        public final IntValue ambushMinBlockingHeight = b.comment("Blocks of height an ambush cover must block.").defineInRange("min_blocking_height", 2, 1, 4);
        public final IntValue ambushMaxSamples = b.comment("Positions sampled per ambush cover search.").defineInRange("max_samples", 48, 1, 1024);
        /**
         * The range allows scores down to -1000. The default 12 matches
         * battlefield_memory.cover_min_score, but the two keys are independent.
         */
        public final IntValue ambushCoverQualityThreshold = b.comment("Score a cover needs to be used for an ambush.").defineInRange("cover_quality_threshold", 12, -1000, 1000);
        /**
         * On by default, and its text marks it as the costlier way to score cover.
         */
        public final BooleanValue ambushMultiAngleCheck = b.comment("Cover is scored by how many angles it blocks (costlier).").define("multi_angle_check", true);
        public final BooleanValue ambushPreferEnclosed = b.comment("Enclosed corners score higher as cover.").define("prefer_enclosed", true);
        /**
         * Still in the ambush section, because guerrilla is pushed only after this line. Its full
         * path is ambush.tracking_scent_min_strength.
         */
        public final DoubleValue trackingScentMinStrength = b.comment("Weakest scent a tracking member still follows.").defineInRange("tracking_scent_min_strength", 10.0, 0.0, 1000.0);

        { b.comment("Hit-and-run timing of the ambush.").push("guerrilla"); }
        /**
         * Path ambush.guerrilla.shoot_duration_min. Each bound is checked alone against 1 to
         * 1000000, so a file can set the minimum above shoot_duration_max.
         */
        public final IntValue guerrillaShootDurationMin = b.comment("Fewest ticks a member shoots before hiding again.").defineInRange("shoot_duration_min", 30, 1, 1000000);
        /**
         * With the defaults, a shooting spell lasts between 30 and 60 ticks, which is 1.5 to 3
         * seconds.
         */
        public final IntValue guerrillaShootDurationMax = b.comment("Most ticks a member shoots before hiding again.").defineInRange("shoot_duration_max", 60, 1, 1000000);
        /**
         * Default 60 ticks, which matches the longest default shooting spell.
         */
        public final IntValue guerrillaHideDuration = b.comment("Ticks a member hides in cover between attacks.").defineInRange("hide_duration", 60, 1, 1000000);
        /**
         * Unlike the three durations above, this one may be 0.
         */
        public final IntValue guerrillaEngageLostTargetGraceTicks = b.comment("Ticks an attack goes on after the target is lost.").defineInRange("engage_lost_target_grace_ticks", 40, 0, 1000000);
        /**
         * Range 0 to 64 blocks, default 6. The section close after it pops twice, leaving both
         * guerrilla and ambush.
         */
        public final DoubleValue guerrillaMeleeHoldDistance = b.comment("Melee members wait until the enemy is this close in blocks.").defineInRange("melee_hold_distance", 6.0, 0.0, 64.0);
        { b.pop().pop(); }

        { b.comment("The onslaught (rush) directive.").push("onslaught"); }
        public final BooleanValue onslaughtDirectiveEnabled = b.comment("Teams may rush a target.").define("directive_enabled", true);
        /**
         * The range is 0 to 256 blocks and the default is 32, which is the same default as
         * march.engage_radius.
         */
        public final DoubleValue onslaughtEngageDistance = b.comment("Targets within this many blocks of the leader can be rushed.").defineInRange("engage_distance", 32.0, 0.0, 256.0);
        /**
         * Range 0 to 1. Example by its text: at 0.25, a target at 5 of 20 health (a fraction of
         * 0.25) qualifies, while one at 6 does not. The default 0 turns the check off.
         */
        public final DoubleValue onslaughtExecuteHpFraction = b.comment("Rush a target whose health fraction is at or below this; 0 disables it.").defineInRange("execute_hp_fraction", 0.0, 0.0, 1.0);
        /**
         * Speeds throughout the spec share the range 0.1 to 4; this one defaults to 1.2.
         */
        public final DoubleValue onslaughtMoveSpeed = b.comment("Movement speed while rushing.").defineInRange("move_speed", 1.2, 0.1, 4.0);
        /**
         * Default 0, so a lost target stops being the rush goal at once unless a file sets a
         * positive value.
         */
        public final IntValue onslaughtRememberTargetTicks = b.comment("Ticks the rush keeps a lost target as its goal; 0 forgets it at once.").defineInRange("remember_target_ticks", 0, 0, 1000000);
        /**
         * Default 0, so a rush may start without waiting for the target to have been lost.
         */
        public final IntValue onslaughtRequireLostTargetTicks = b.comment("Ticks a target must be lost before a rush starts; 0 does not wait.").defineInRange("require_lost_target_ticks", 0, 0, 1000000);
        { b.pop(); }

        { b.comment("The suppression directive: covering fire in waves.").push("suppression"); }
        public final BooleanValue suppressionDirectiveEnabled = b.comment("Teams may lay down suppressing fire.").define("directive_enabled", true);
        /**
         * The range starts at 4 blocks rather than 0, and the default is 48.
         */
        public final DoubleValue suppressionMaxRange = b.comment("Farthest target distance in blocks for suppression.").defineInRange("max_range", 48.0, 4.0, 256.0);
        /**
         * Range 0 to 1000000, default 20 ticks, or one second at 20 ticks per second.
         */
        public final IntValue suppressionWaveInitialDelay = b.comment("Ticks before the first suppression wave.").defineInRange("wave_initial_delay", 20, 0, 1000000);
        /**
         * At least 1 tick. The peek values below are measured against this wave length.
         */
        public final IntValue suppressionWaveHold = b.comment("Ticks each wave keeps firing.").defineInRange("wave_hold", 60, 1, 1000000);
        public final IntValue suppressionPeekLead = b.comment("Ticks a suppressor peeks out of cover before firing.").defineInRange("peek_lead", 20, 0, 1000000);
        /**
         * Example by the texts: with the default wave_hold of 60 and margin of 5, peeking stops 55
         * ticks into a wave. Nothing keeps the margin below wave_hold.
         */
        public final IntValue suppressionPeekStopMargin = b.comment("Ticks before the wave ends at which peeking stops.").defineInRange("peek_stop_margin", 5, 0, 1000000);
        /**
         * Default 60 ticks, three seconds at 20 ticks per second.
         */
        public final IntValue suppressionFocusLostToSuppressionDelayTicks = b.comment("Ticks after losing the focus target before suppression takes over.").defineInRange("focus_lost_to_suppression_delay_ticks", 60, 0, 1000000);
        { b.pop(); }

        { b.comment("The pincer directive: flanking a target from both sides.").push("pincer"); }
        public final BooleanValue pincerEnabled = b.comment("Teams may flank with a pincer.").define("enabled", true);
        /**
         * Example by the texts: with the default 200 and a sample interval of 50, a focus has to
         * last four samples before a pincer can start.
         */
        public final IntValue pincerActivateAfterTicks = b.comment("Ticks a target must stay the focus before a pincer starts.").defineInRange("activate_after_ticks", 200, 0, 1000000);
        /**
         * At least 1 tick, unlike activate_after_ticks, which may be 0.
         */
        public final IntValue pincerSampleIntervalTicks = b.comment("Ticks between two checks for a pincer.").defineInRange("sample_interval_ticks", 50, 1, 1000000);
        public final DoubleValue pincerHoldRadiusBlocks = b.comment("The focus target must stay within this many blocks of its first position.").defineInRange("hold_radius_blocks", 20.0, 0.0, 256.0);
        /**
         * Range 4 to 256 blocks. Its default of 20 equals the default hold_radius_blocks, but the
         * two keys are independent.
         */
        public final DoubleValue pincerRingRadiusBlocks = b.comment("Radius in blocks of the ring the flankers move on.").defineInRange("ring_radius_blocks", 20.0, 4.0, 256.0);
        /**
         * The range runs from 0 to 180 degrees and the default is 60.
         */
        public final DoubleValue pincerFlankAngleDegrees = b.comment("Angle off the line to the target at which flankers stand.").defineInRange("flank_angle_degrees", 60.0, 0.0, 180.0);
        /**
         * Example by its text: with a direct distance of 20 blocks and the default 1.15, a route
         * has to be at least 23 blocks long to count as a flank.
         */
        public final DoubleValue pincerRouteMultiplierMin = b.comment("A flank route must be at least this many times the direct distance.").defineInRange("route_multiplier_min", 1.15, 1.0, 10.0);
        public final DoubleValue pincerSpeed = b.comment("Movement speed of flankers.").defineInRange("speed", 1.2, 0.1, 4.0);
        /**
         * The minimum is 40 rather than the 0 or 1 most tick keys here allow. The default 600
         * ticks is thirty seconds at 20 ticks per second.
         */
        public final IntValue pincerTtlTicks = b.comment("Ticks before an unfinished pincer mission expires.").defineInRange("ttl_ticks", 600, 40, 1000000);
        public final IntValue pincerOffguardTicks = b.comment("Ticks the flankers wait unseen before the surge.").defineInRange("offguard_ticks", 40, 1, 1000000);
        /**
         * With the defaults, the wait before the surge (40 ticks) and the surge itself (60 ticks)
         * add up to 100 ticks.
         */
        public final IntValue pincerSurgeTicks = b.comment("Ticks the flankers surge onto the target.").defineInRange("surge_ticks", 60, 1, 1000000);
        { b.pop(); }

        { b.comment("The march directive: moving as a formation behind the leader.").push("march"); }
        public final BooleanValue marchEnabled = b.comment("Teams may march.").define("enabled", true);
        /**
         * Off by default. It is the only directive key in this spec that exempts a directive from
         * low-TPS gating, which is set up under offscreen.
         */
        public final BooleanValue marchBypassesDirectiveTpsGating = b.comment("Marching goes on when low TPS disables other directives.").define("bypasses_directive_tps_gating", false);
        /**
         * At least 1 tick; by default the march direction is updated once a second.
         */
        public final IntValue marchUpdateInterval = b.comment("Ticks between two updates of the march direction.").defineInRange("update_interval", 20, 1, 1000000);
        public final DoubleValue marchFollowRadius = b.comment("Distance in blocks members keep behind the leader.").defineInRange("follow_radius", 4.0, 1.0, 64.0);
        public final DoubleValue marchEngageRadius = b.comment("Enemies within this many blocks end the march and are engaged.").defineInRange("engage_radius", 32.0, 1.0, 256.0);
        public final DoubleValue marchForwardSpeed = b.comment("Speed when marching forward.").defineInRange("forward_speed", 1.0, 0.1, 4.0);
        /**
         * The default 1.3 is the fastest of the four march speeds; the others default to 1.0
         * forward, 1.0 band and 1.1 follow.
         */
        public final DoubleValue marchCatchupSpeed = b.comment("Speed of members catching up with the formation.").defineInRange("catchup_speed", 1.3, 0.1, 4.0);
        public final DoubleValue marchBandSpeed = b.comment("Speed of members keeping their place in the band.").defineInRange("band_speed", 1.0, 0.1, 4.0);
        public final DoubleValue marchFollowLeaderSpeed = b.comment("Speed of members following the leader.").defineInRange("follow_leader_speed", 1.1, 0.1, 4.0);
        { b.pop(); }

        { b.comment("Regrouping isolated members.").push("regroup"); }
        public final BooleanValue regroupEnabled = b.comment("Isolated members move back to their team.").define("enabled", true);
        /**
         * The range is 1 to 256 blocks and the default is 24, half the default scan range below.
         */
        public final DoubleValue regroupIsolationDistance = b.comment("A member farther than this many blocks from its anchor is isolated.").defineInRange("isolation_distance", 24.0, 1.0, 256.0);
        public final DoubleValue regroupScanRange = b.comment("Range in blocks searched for teammates to regroup with.").defineInRange("scan_range", 48.0, 1.0, 256.0);
        /**
         * Default 100 ticks, five seconds at 20 ticks per second.
         */
        public final IntValue regroupCombatCooldownTicks = b.comment("Ticks after combat before a member regroups.").defineInRange("combat_cooldown_ticks", 100, 0, 1000000);
        /**
         * A third speed kept as text and checked by isNumber like the flee speeds, so only
         * parseability is enforced. Its default is the text 1.1.
         */
        public final ConfigValue<String> coverageSupportSpeed = b.comment("Speed of the regroup goal, as a number.").define("coverage_support_speed", "1.1", TeamConfig::isNumber);
        { b.pop(); }

        { b.comment("The retreat directive.").push("retreat"); }
        /**
         * The range is 0.1 to 4 and the default is 1.3, faster than the 1.2 defaults of onslaught
         * and pincer movement.
         */
        public final DoubleValue retreatMoveSpeed = b.comment("Movement speed while retreating.").defineInRange("move_speed", 1.3, 0.1, 4.0);
        /**
         * Range 0 to 64 blocks, default 4.
         */
        public final DoubleValue retreatMinimumPerimeter = b.comment("Least distance in blocks kept between retreat positions.").defineInRange("minimum_perimeter", 4.0, 0.0, 64.0);
        { b.pop(); }

        { b.comment("Triangulating the position of an unseen attacker.").push("triangulation"); }
        /**
         * With the defaults, the scan runs every 40 ticks and repathing every 20, so by their
         * texts each scan is followed by about two move orders.
         */
        public final IntValue triangulationScanIntervalTicks = b.comment("Ticks between two triangulation scans.").defineInRange("scan_interval_ticks", 40, 1, 1000000);
        public final IntValue triangulationRepathIntervalTicks = b.comment("Ticks between two move orders towards the estimate.").defineInRange("repath_interval_ticks", 20, 1, 1000000);
        /**
         * Range 0.1 to 4, default 1.15.
         */
        public final DoubleValue triangulationMoveSpeed = b.comment("Movement speed towards the estimated position.").defineInRange("move_speed", 1.15, 0.1, 4.0);
        { b.pop(); }

        { b.comment("Interrupting enemies that heal, shield up or revive.").push("enemy_recovery"); }
        public final BooleanValue enemyRecoveryInterruptEnabled = b.comment("Teams rush enemies seen recovering.").define("interrupt_enabled", true);
        /**
         * The three memory durations default to 40, 80 and 100 ticks, so a seen revive is
         * remembered longest.
         */
        public final IntValue enemyRecoveryBaseMemoryTicks = b.comment("Ticks a seen recovery is remembered.").defineInRange("base_memory_ticks", 40, 0, 1000000);
        public final IntValue enemyRecoveryStockedMemoryTicks = b.comment("Ticks an enemy holding recovery items is remembered.").defineInRange("stocked_memory_ticks", 80, 0, 1000000);
        public final IntValue enemyRecoveryReviveMemoryTicks = b.comment("Ticks a seen revive is remembered.").defineInRange("revive_memory_ticks", 100, 0, 1000000);
        /**
         * defineList checks every element only with instanceof String. Entries are not checked to
         * be existing item ids, and the default holds two ids.
         */
        public final ConfigValue<List<? extends String>> enemyRecoveryHealingItemIds = b.comment("Item ids that count as healing items.").defineList("healing_item_ids", List.of("minecraft:golden_apple", "minecraft:enchanted_golden_apple"), o -> o instanceof String);
        /**
         * Same validation as healing_item_ids, and the default holds one id.
         */
        public final ConfigValue<List<? extends String>> enemyRecoveryShieldingItemIds = b.comment("Item ids that count as shielding items.").defineList("shielding_item_ids", List.of("minecraft:shield"), o -> o instanceof String);
        /**
         * No validator, so any text is accepted as an objective name.
         */
        public final ConfigValue<String> enemyRecoveryHealingScoreboardObjective = b.comment("Scoreboard objective counting a player's healing items; empty for none.").define("healing_scoreboard_objective", "");
        public final ConfigValue<String> enemyRecoveryShieldingScoreboardObjective = b.comment("Scoreboard objective counting a player's shielding items; empty for none.").define("shielding_scoreboard_objective", "");
        { b.pop(); }

        { b.comment("What a team remembers of contacts and cover.").push("battlefield_memory"); }
        public final BooleanValue battlefieldMemoryEnabled = b.comment("Teams remember enemy contacts and good cover.").define("enabled", true);
        /**
         * Path battlefield_memory.persist, on by default. Its text ties it to
         * battlefield_memory.enabled above.
         */
        public final BooleanValue battlefieldMemoryPersist = b.comment("The memory is saved with the world.").define("persist", true);
        /**
         * Example by its text: at the default 1200 ticks, a contact counts half after 1200 ticks
         * and a quarter after 2400.
         */
        public final IntValue battlefieldMemoryContactHalfLifeTicks = b.comment("Ticks after which a contact counts half as much.").defineInRange("contact_half_life_ticks", 1200, 1, 1000000);
        /**
         * Default 3600 ticks, three minutes at 20 ticks per second.
         */
        public final IntValue battlefieldMemorySuspectExpiryTicks = b.comment("Ticks before a suspected position is forgotten.").defineInRange("suspect_expiry_ticks", 3600, 1, 1000000);
        /**
         * An integer score from -1000 to 1000, while third_party_min_score below is a double.
         */
        public final IntValue battlefieldMemoryCoverMinScore = b.comment("Score a cover needs to be remembered.").defineInRange("cover_min_score", 12, -1000, 1000);
        /**
         * The range is 1 to 10000, so a team can always hold at least one contact. Contacts and
         * cover each default to 64.
         */
        public final IntValue battlefieldMemoryMaxContactsPerTeam = b.comment("Most contacts one team remembers.").defineInRange("max_contacts_per_team", 64, 1, 10000);
        public final IntValue battlefieldMemoryMaxCoverPerTeam = b.comment("Most cover spots one team remembers.").defineInRange("max_cover_per_team", 64, 1, 10000);
        public final BooleanValue battlefieldMemoryThirdPartyEnabled = b.comment("Teams notice fights between other teams as opportunities.").define("third_party_enabled", true);
        /**
         * Range 0 to 1000, default 10.0.
         */
        public final DoubleValue battlefieldMemoryThirdPartyMinScore = b.comment("Score a third-party fight needs to be remembered.").defineInRange("third_party_min_score", 10.0, 0.0, 1000.0);
        { b.pop(); }

        { b.comment("The malice heatmap: places near enemies are avoided.").push("malice"); }
        public final BooleanValue enableMalice = b.comment("Paths and cover avoid places near enemies.").define("enabled", true);
        /**
         * The range is 0 to 100 and the default is 1.0; a weight of 0 adds no penalty at all.
         */
        public final DoubleValue maliceEnemyWeight = b.comment("Penalty an enemy adds at its own position.").defineInRange("enemy_weight", 1.0, 0.0, 100.0);
        /**
         * Range 0 to 64 blocks, default 8. A radius of 0 is accepted.
         */
        public final DoubleValue maliceEnemyRadius = b.comment("Radius in blocks over which an enemy's penalty fades.").defineInRange("enemy_radius", 8.0, 0.0, 64.0);
        { b.pop(); }

        { b.comment("Human-like reaction delay before a mob reacts to a new threat.").push("reaction_delay"); }
        public final BooleanValue enableReactionDelay = b.comment("Mobs wait a short random time before reacting.").define("enabled", true);
        /**
         * min_ticks and max_ticks are each limited to 0 to 1200 but not checked against each
         * other. The defaults of 5 and 15 ticks mean a quarter to three quarters of a second.
         */
        public final IntValue reactionMinTicks = b.comment("Shortest reaction delay in ticks.").defineInRange("min_ticks", 5, 0, 1200);
        public final IntValue reactionMaxTicks = b.comment("Longest reaction delay in ticks.").defineInRange("max_ticks", 15, 0, 1200);
        { b.pop(); }

        { b.comment("Turning the head towards heard sounds.").push("look_at_sound"); }
        public final BooleanValue lookAtSoundEnabled = b.comment("Mobs look towards sounds they hear.").define("enabled", true);
        /**
         * At least 1 tick; by default sounds are checked once a second.
         */
        public final IntValue lookAtSoundScanInterval = b.comment("Ticks between two checks for sounds.").defineInRange("scan_interval", 20, 1, 1000000);
        /**
         * The range is 1 to 180 degrees per tick. At the default 15, a half turn of 180 degrees
         * takes 12 ticks.
         */
        public final DoubleValue lookAtSoundYawSpeed = b.comment("Turn speed in degrees per tick.").defineInRange("yaw_speed", 15.0, 1.0, 180.0);
        public final DoubleValue lookAtSoundPitchSpeed = b.comment("Pitch speed in degrees per tick.").defineInRange("pitch_speed", 15.0, 1.0, 180.0);
        { b.pop(); }

        { b.comment("Ranged combat.").push("ranged_ai"); }
        public final BooleanValue rangedMaintainEyeContact = b.comment("Ranged mobs keep looking at their target while moving.").define("maintain_eye_contact", true);
        /**
         * The default 30 is twice the look_at_sound turn speed, so by their texts aiming turns
         * faster than reacting to a sound.
         */
        public final DoubleValue rangedLookYawSpeed = b.comment("Turn speed in degrees per tick while aiming.").defineInRange("look_yaw_speed", 30.0, 1.0, 180.0);
        public final DoubleValue rangedLookPitchSpeed = b.comment("Pitch speed in degrees per tick while aiming.").defineInRange("look_pitch_speed", 30.0, 1.0, 180.0);
        public final BooleanValue predictiveAimingEnabled = b.comment("Gunners lead moving targets.").define("predictive_aiming_enabled", true);
        /**
         * Example by its text: at the default 0.1, a target 30 blocks away gets up to 3 blocks of
         * random lead error.
         */
        public final DoubleValue predictiveAimingInaccuracy = b.comment("Random error of the lead point, in blocks per block of distance.").defineInRange("predictive_aiming_inaccuracy", 0.1, 0.0, 5.0);

        { b.comment("Gunner movement: strafing, skirmishing and cover.").push("gun"); }
        /**
         * Path ranged_ai.gun.no_los_threshold_ticks, since gun is pushed inside ranged_ai.
         */
        public final IntValue gunNoLosThresholdTicks = b.comment("Ticks without line of sight before a gunner repositions.").defineInRange("no_los_threshold_ticks", 40, 0, 1000000);
        /**
         * Default 60 ticks, against 40 for losing line of sight.
         */
        public final IntValue gunEnemySeesMeThresholdTicks = b.comment("Ticks in the enemy's view before a gunner repositions.").defineInRange("enemy_sees_me_threshold_ticks", 60, 0, 1000000);
        public final DoubleValue gunSkirmishNavSpeed = b.comment("Movement speed while skirmishing.").defineInRange("skirmish_nav_speed", 1.2, 0.1, 4.0);
        /**
         * The defaults are 90 ticks for a skirmish in cover and 40 for a sidestep.
         */
        public final IntValue gunSkirmishCoverDurationTicks = b.comment("Ticks a skirmish in cover lasts.").defineInRange("skirmish_cover_duration_ticks", 90, 1, 1000000);
        public final IntValue gunSkirmishSideDurationTicks = b.comment("Ticks a sidestep skirmish lasts.").defineInRange("skirmish_side_duration_ticks", 40, 1, 1000000);
        /**
         * The two strafe strengths range from 0 to 2 and default to 0.5 sideways and 0.4 backward.
         */
        public final DoubleValue gunStrafeSidewaysPush = b.comment("Sideways strafe strength.").defineInRange("strafe_sideways_push", 0.5, 0.0, 2.0);
        public final DoubleValue gunStrafeForwardPush = b.comment("Backward strafe strength that keeps the distance.").defineInRange("strafe_forward_push", 0.4, 0.0, 2.0);
        /**
         * The minimum is 6 ticks, not 0 or 1. The default 20 flips direction once a second.
         */
        public final IntValue gunStrafeToggleInterval = b.comment("Ticks between changes of strafe direction.").defineInRange("strafe_toggle_interval", 20, 6, 1000000);
        public final BooleanValue gunUnderFireEnabled = b.comment("Gunners recently shot at look for cover.").define("under_fire_enabled", true);
        /**
         * Range 0 to 1000000 ticks, default 40. Its text ties it to under_fire_enabled above.
         */
        public final IntValue gunUnderFireWindowTicks = b.comment("Ticks a hit counts as recent.").defineInRange("under_fire_window_ticks", 40, 0, 1000000);

        { b.comment("Feints: a soft strafe followed by a hard juke.").push("feint"); }
        /**
         * Path ranged_ai.gun.feint.enabled, on by default.
         */
        public final BooleanValue gunFeintEnabled = b.comment("Gunners feint while strafing.").define("enabled", true);
        /**
         * Each of the four phase bounds is checked alone against 1 to 1000000, so a file can set a
         * minimum above its maximum. The defaults give 10 to 20 soft ticks and 4 to 8 hard ticks.
         */
        public final IntValue gunFeintSoftTicksMin = b.comment("Shortest soft phase in ticks.").defineInRange("soft_ticks_min", 10, 1, 1000000);
        public final IntValue gunFeintSoftTicksMax = b.comment("Longest soft phase in ticks.").defineInRange("soft_ticks_max", 20, 1, 1000000);
        public final IntValue gunFeintHardTicksMin = b.comment("Shortest hard juke in ticks.").defineInRange("hard_ticks_min", 4, 1, 1000000);
        public final IntValue gunFeintHardTicksMax = b.comment("Longest hard juke in ticks.").defineInRange("hard_ticks_max", 8, 1, 1000000);
        /**
         * Range 0 to 2, default 0.6.
         */
        public final DoubleValue gunFeintSideCap = b.comment("Strongest sidestep during a juke.").defineInRange("side_cap", 0.6, 0.0, 2.0);
        public final DoubleValue gunFeintSoftSideScale = b.comment("Sidestep scale in the soft phase.").defineInRange("soft_side_scale", 0.8, 0.0, 4.0);
        public final DoubleValue gunFeintSoftForwardScale = b.comment("Backward movement scale in the soft phase.").defineInRange("soft_forward_scale", 1.0, 0.0, 4.0);
        /**
         * With the defaults, the hard juke scales sidesteps by 1.5 and backward movement by 1.4,
         * against 0.8 and 1.0 in the soft phase.
         */
        public final DoubleValue gunFeintHardSideScale = b.comment("Sidestep scale in the hard juke.").defineInRange("hard_side_scale", 1.5, 0.0, 4.0);
        public final DoubleValue gunFeintHardForwardScale = b.comment("Backward movement scale in the hard juke.").defineInRange("hard_forward_scale", 1.4, 0.0, 4.0);
        /**
         * Range 0 to 2, default 0.9.
         */
        public final DoubleValue gunFeintHardForwardCap = b.comment("Strongest backward movement in the hard juke.").defineInRange("hard_forward_cap", 0.9, 0.0, 2.0);
        { b.pop(); }

        { b.comment("Bunny hopping while fighting with a gun.").push("bhop"); }
        /**
         * Off by default, unlike feints and slides.
         */
        public final BooleanValue gunBhopEnabled = b.comment("Gunners bunny hop.").define("enabled", false);
        /**
         * Range 0 to 1; by its text, the default 0.3 is a three-in-ten chance per check.
         */
        public final DoubleValue gunBhopStartChance = b.comment("Chance per check that a bunny hop starts.").defineInRange("start_chance", 0.3, 0.0, 1.0);
        /**
         * Window 40 ticks, cooldown 60 ticks and jump spacing 6 ticks by default.
         */
        public final IntValue gunBhopWindowTicks = b.comment("Ticks a bunny hop run lasts.").defineInRange("window_ticks", 40, 0, 1000000);
        public final IntValue gunBhopCooldownTicks = b.comment("Ticks between two bunny hop runs.").defineInRange("cooldown_ticks", 60, 0, 1000000);
        public final IntValue gunBhopJumpCooldownTicks = b.comment("Ticks between two jumps of a run.").defineInRange("jump_cooldown_ticks", 6, 0, 1000000);
        public final IntValue gunBhopCrouchTicksOnLand = b.comment("Ticks crouched after landing.").defineInRange("crouch_ticks_on_land", 2, 0, 1000000);
        /**
         * Range 0 to 2, default 0.42.
         */
        public final DoubleValue gunBhopJumpY = b.comment("Upward speed of a jump.").defineInRange("jump_y", 0.42, 0.0, 2.0);
        /**
         * Range 0 to 2, default 0.24.
         */
        public final DoubleValue gunBhopMaxHorizontalSpeed = b.comment("Highest horizontal speed while hopping.").defineInRange("max_horizontal_speed", 0.24, 0.0, 2.0);
        public final DoubleValue gunBhopAirStrafeScale = b.comment("Strafe strength in the air.").defineInRange("air_strafe_scale", 1.0, 0.0, 4.0);
        /**
         * The two slide chances are separate probabilities from 0 to 1 and default to 0.2 and 0.3.
         */
        public final DoubleValue gunBhopChanceBeforeSlide = b.comment("Chance a landing turns into a slide.").defineInRange("chance_before_slide", 0.2, 0.0, 1.0);
        public final DoubleValue gunBhopChanceAfterSlide = b.comment("Chance a slide is followed by more hops.").defineInRange("chance_after_slide", 0.3, 0.0, 1.0);
        { b.pop(); }

        { b.comment("Tactical slides.").push("slide"); }
        /**
         * Path ranged_ai.gun.slide.enabled, on by default.
         */
        public final BooleanValue gunTacticalSlideEnabled = b.comment("Gunners slide to dodge.").define("enabled", true);
        /**
         * Range 0 to 1; by its text, the default 0.5 turns half of the eligible moments into
         * slides.
         */
        public final DoubleValue gunTacticalSlideChance = b.comment("Chance an eligible moment turns into a slide.").defineInRange("chance", 0.5, 0.0, 1.0);
        public final IntValue gunTacticalSlideDuration = b.comment("Ticks a slide lasts.").defineInRange("duration", 15, 1, 1000000);
        /**
         * At least 1 tick. The default 100 ticks allows a slide at most every five seconds by its
         * text.
         */
        public final IntValue gunTacticalSlideInterval = b.comment("Ticks between two slides.").defineInRange("interval", 100, 1, 1000000);
        /**
         * The range is 0 to 4 and the default is 1.2.
         */
        public final DoubleValue gunSlideImpulse = b.comment("Starting speed of a slide.").defineInRange("impulse", 1.2, 0.0, 4.0);
        /**
         * Range 0 to 1. Example by its text: at 0.98, speed after 10 ticks is about 0.98^10 ≈ 0.82
         * of the start, so a 1.2 impulse falls to roughly 0.98.
         */
        public final DoubleValue gunSlideFriction = b.comment("Speed kept per tick while sliding.").defineInRange("friction", 0.98, 0.0, 1.0);
        /**
         * Default 5 ticks. The section close after it pops three times, leaving slide, gun and
         * ranged_ai.
         */
        public final IntValue gunSlideGraceTicks = b.comment("Ticks a stuck slide may last before it ends.").defineInRange("grace_ticks", 5, 0, 1000000);
        { b.pop().pop().pop(); }

        { b.comment("Intent navigation: moving to a flank or window when the target is out of sight.").push("intent_nav"); }
        /**
         * Path intent_nav.enabled, back at the top level of sections.
         */
        public final BooleanValue intentNavEnabled = b.comment("Gunners out of sight plan an intent route.").define("enabled", true);
        public final BooleanValue intentNavLearnMode = b.comment("The route style is learned instead of picked at random.").define("learn_mode", true);
        /**
         * Range 0 to 1000000, default 60 ticks, which is longer than the 40 ticks of
         * gun.no_los_threshold_ticks.
         */
        public final IntValue intentNavLosThresholdTicks = b.comment("Ticks without line of sight before a route is planned.").defineInRange("los_threshold_ticks", 60, 0, 1000000);
        /**
         * Range 1 to 256 blocks, default 32.
         */
        public final DoubleValue intentNavMaxDistance = b.comment("Farthest route goal in blocks.").defineInRange("max_distance", 32.0, 1.0, 256.0);
        public final IntValue intentCooldownTicks = b.comment("Ticks between two intent routes.").defineInRange("cooldown_ticks", 40, 0, 1000000);
        public final BooleanValue intentPathfindingEnabled = b.comment("The intent planner is used.").define("pathfinding_enabled", true);
        /**
         * On by default; its text makes it a fallback for a failed intent route.
         */
        public final BooleanValue intentFallbackToGroundAStar = b.comment("A failed intent route falls back to ground pathfinding.").define("fallback_to_ground_a_star", true);
        /**
         * At least 1 tick, default 40.
         */
        public final IntValue intentStuckTickThreshold = b.comment("Ticks without progress before a route counts as stuck.").defineInRange("stuck_tick_threshold", 40, 1, 1000000);
        /**
         * The gap and window scans are both limited to 1 to 16 blocks and default to 3.
         */
        public final IntValue gapScanRange = b.comment("Blocks scanned ahead for gaps to jump.").defineInRange("gap_scan_range", 3, 1, 16);
        public final IntValue windowScanRange = b.comment("Blocks scanned around for windows to climb through.").defineInRange("window_scan_range", 3, 1, 16);
        public final BooleanValue sensorDebugLogging = b.comment("Logs what the gap and window sensors find.").define("sensor_debug_logging", false);
        { b.pop(); }

        { b.comment("Path planning budgets and move orders.").push("pathing"); }
        /**
         * 0 is accepted here, while the other budgets in this section start at 1.
         */
        public final IntValue maxPathAttemptsPerTick = b.comment("Path requests started per tick.").defineInRange("max_path_attempts_per_tick", 32, 0, 10000);
        /**
         * Example: the default 750 microseconds is 0.75 ms, or 1.5 percent of a 50 ms tick.
         */
        public final IntValue pathPlanningBudgetMicrosPerTick = b.comment("Microseconds of path planning per tick.").defineInRange("budget_micros_per_tick", 750, 1, 1000000);
        public final IntValue pathPlanningNodeBudgetPerTick = b.comment("Path nodes expanded per tick.").defineInRange("node_budget_per_tick", 256, 1, 1000000);
        /**
         * Example by the texts: with the defaults, 256 nodes per tick over slices of 64 allows
         * four slices per tick.
         */
        public final IntValue pathPlanningNodesPerSlice = b.comment("Path nodes expanded per slice of a planning task.").defineInRange("nodes_per_slice", 64, 1, 1000000);
        /**
         * The range is 1 to 1024 blocks and the default is 32.
         */
        public final DoubleValue longDistanceThreshold = b.comment("Goals farther than this many blocks use the macro path planner.").defineInRange("long_distance_threshold", 32.0, 1.0, 1024.0);
        /**
         * Default 10 ticks. Its text pairs it with move_to_min_delta, which defaults to 1 block.
         */
        public final IntValue moveToCooldownTicks = b.comment("Ticks before a mob is sent to almost the same place again.").defineInRange("move_to_cooldown_ticks", 10, 0, 1000000);
        public final DoubleValue moveToMinDelta = b.comment("A new move target must differ by this many blocks.").defineInRange("move_to_min_delta", 1.0, 0.0, 64.0);
        /**
         * Range 0 to 1000, default 0, which by its text leaves move orders unlimited.
         */
        public final IntValue moveToTeamBudgetPerTick = b.comment("Move orders one team may issue per tick; 0 does not limit.").defineInRange("move_to_team_budget_per_tick", 0, 0, 1000);
        { b.pop(); }

        { b.comment("Strategic climbing of walls.").push("climb"); }
        public final BooleanValue strategicClimbEnabled = b.comment("Mobs climb walls to reach higher ground.").define("enabled", true);
        /**
         * Range 0 to 1000000, default 20 ticks.
         */
        public final IntValue strategicClimbCooldownTicks = b.comment("Ticks between two climbs of one mob.").defineInRange("cooldown_ticks", 20, 0, 1000000);
        /**
         * The range is 0.5 to 32 blocks and the default is 3.
         */
        public final DoubleValue strategicClimbMaxBlocks = b.comment("Highest wall in blocks a mob climbs.").defineInRange("max_blocks", 3.0, 0.5, 32.0);
        /**
         * Range 0.01 to 2 blocks per tick. Example: at the default 0.2, a 3-block wall takes 15
         * ticks.
         */
        public final DoubleValue climbMaxSpeed = b.comment("Highest climbing speed in blocks per tick.").defineInRange("max_speed", 0.2, 0.01, 2.0);
        public final DoubleValue climbNudgeUpward = b.comment("Upward push at the top of a climb.").defineInRange("nudge_upward", 0.2, 0.0, 2.0);
        public final DoubleValue climbNudgeForward = b.comment("Forward push at the top of a climb.").defineInRange("nudge_forward", 0.1, 0.0, 2.0);
        /**
         * rotation_ticks_min and rotation_ticks_max are each limited to 0 to 200 but not to each
         * other; the defaults are 5 and 10.
         */
        public final IntValue climbRotationTicksMin = b.comment("Fewest ticks to turn towards the wall.").defineInRange("rotation_ticks_min", 5, 0, 200);
        public final IntValue climbRotationTicksMax = b.comment("Most ticks to turn towards the wall.").defineInRange("rotation_ticks_max", 10, 0, 200);
        public final BooleanValue climbDebugLogging = b.comment("Logs climb decisions.").define("debug_logging", false);
        { b.pop(); }

        { b.comment("Vaulting over low obstacles.").push("vault"); }
        /**
         * Off by default.
         */
        public final BooleanValue enableVaultAbility = b.comment("Mobs vault over low obstacles.").define("enabled", false);
        public final IntValue vaultCooldownTicks = b.comment("Ticks between two vaults of one mob.").defineInRange("cooldown_ticks", 40, 0, 1000000);
        public final DoubleValue vaultForwardSpeed = b.comment("Forward speed of a vault.").defineInRange("forward_speed", 0.4, 0.0, 2.0);
        /**
         * Range 1 to 4 blocks, default 1.5.
         */
        public final DoubleValue vaultMaxVerticalClearance = b.comment("Highest obstacle in blocks a mob vaults.").defineInRange("max_vertical_clearance", 1.5, 1.0, 4.0);
        { b.pop(); }

        { b.comment("Downed state, crawling and reviving.").push("downed"); }
        public final BooleanValue downedEnabled = b.comment("Team mobs are downed instead of dying.").define("enabled", true);
        /**
         * On by default; its text ties it to the deserter promotion configured under deserter.
         */
        public final BooleanValue downedDesertersDieInsteadOfDowned = b.comment("Deserters die outright instead of being downed.").define("deserters_die_instead_of_downed", true);
        /**
         * The range is 0 to 1024, and 0 is the default that falls back as its text says.
         */
        public final IntValue downedHpOverride = b.comment("Health while downed; 0 uses PlayerRevive's value or 10.").defineInRange("hp_override", 0, 0, 1024);
        /**
         * Default 0, the fallback value.
         */
        public final IntValue downedBleedOutTicksOverride = b.comment("Ticks before a downed mob bleeds out; 0 uses PlayerRevive's value.").defineInRange("bleed_out_ticks_override", 0, 0, 1000000);
        public final DoubleValue downedCrawlSpeed = b.comment("Crawling speed of a downed mob.").defineInRange("crawl_speed", 0.35, 0.0, 2.0);
        /**
         * Range 0.5 to 16 blocks, default 3.5.
         */
        public final DoubleValue downedReviveRange = b.comment("Distance in blocks within which a revive progresses.").defineInRange("revive_range", 3.5, 0.5, 16.0);
        /**
         * At least 1 tick; the default 40 ticks is two seconds.
         */
        public final IntValue downedReviveTicks = b.comment("Ticks a revive takes.").defineInRange("revive_ticks", 40, 1, 1000000);
        public final DoubleValue downedAllyReviveSeekRange = b.comment("Range in blocks searched for downed allies.").defineInRange("ally_revive_seek_range", 64.0, 1.0, 256.0);
        public final IntValue downedAllyReviveScanIntervalTicks = b.comment("Ticks between two searches for downed allies.").defineInRange("ally_revive_scan_interval_ticks", 10, 1, 1000000);
        /**
         * The default 10-block claim range is far inside the default 64-block seek range.
         */
        public final DoubleValue downedFieldReviveAcquireRange = b.comment("Range in blocks at which a reviver claims a downed ally.").defineInRange("field_revive_acquire_range", 10.0, 1.0, 64.0);
        /**
         * Default 40 ticks.
         */
        public final IntValue downedFieldReviveTargetHurtCooldownTicks = b.comment("Ticks after a downed ally was hurt before reviving it.").defineInRange("field_revive_target_hurt_cooldown_ticks", 40, 0, 1000000);
        { b.pop(); }

        { b.comment("Cheaper AI for mobs far from players and under low TPS.").push("offscreen"); }
        /**
         * Off by default, so the margin and tier boosts below only matter once it is on.
         */
        public final BooleanValue offscreenOptimizationEnabled = b.comment("Mobs out of every player's view range skip team AI.").define("enabled", false);
        public final IntValue offscreenOptimizationMarginBlocks = b.comment("Blocks added to the view distance before a mob counts as offscreen.").defineInRange("margin_blocks", 16, 0, 1024);
        /**
         * Range 0 to 20 TPS, default 0, so by its text leaving a low-TPS state needs no margin
         * above the threshold.
         */
        public final DoubleValue offscreenTpsHysteresisTps = b.comment("TPS above a threshold needed to leave a low-TPS state.").defineInRange("tps_hysteresis_tps", 0.0, 0.0, 20.0);
        /**
         * The tier thresholds default to 19, 15, 10, 5 and 3 TPS. Example: at 12 TPS, the limits
         * of tiers 1 and 2 are met, since 12 is at or below both 19 and 15, but tier 3's limit of
         * 10 is not.
         */
        public final DoubleValue offscreenTpsTier1MaxTps = b.comment("Tier 1 applies at or below this TPS; 0 disables the tier.").defineInRange("tps_tier1_max_tps", 19.0, 0.0, 20.0);
        public final DoubleValue offscreenTpsTier2MaxTps = b.comment("Tier 2 (reduced directives) applies at or below this TPS.").defineInRange("tps_tier2_max_tps", 15.0, 0.0, 20.0);
        public final DoubleValue offscreenTpsTier3MaxTps = b.comment("Tier 3 (limited directives) applies at or below this TPS.").defineInRange("tps_tier3_max_tps", 10.0, 0.0, 20.0);
        public final DoubleValue offscreenTpsTier4MaxTps = b.comment("Tier 4 (march only) applies at or below this TPS.").defineInRange("tps_tier4_max_tps", 5.0, 0.0, 20.0);
        public final DoubleValue offscreenTpsTier5MaxTps = b.comment("Tier 5 applies at or below this TPS.").defineInRange("tps_tier5_max_tps", 3.0, 0.0, 20.0);
        /**
         * Margin boosts may be negative, from -1024 to 1024, so a tier can also shrink the margin.
         * All five default to 0.
         */
        public final IntValue offscreenTpsTier1MarginBoostBlocks = b.comment("Blocks added to the offscreen margin in tier 1.").defineInRange("tps_tier1_margin_boost_blocks", 0, -1024, 1024);
        public final IntValue offscreenTpsTier2MarginBoostBlocks = b.comment("Blocks added to the offscreen margin in tier 2.").defineInRange("tps_tier2_margin_boost_blocks", 0, -1024, 1024);
        public final IntValue offscreenTpsTier3MarginBoostBlocks = b.comment("Blocks added to the offscreen margin in tier 3.").defineInRange("tps_tier3_margin_boost_blocks", 0, -1024, 1024);
        public final IntValue offscreenTpsTier4MarginBoostBlocks = b.comment("Blocks added to the offscreen margin in tier 4.").defineInRange("tps_tier4_margin_boost_blocks", 0, -1024, 1024);
        public final IntValue offscreenTpsTier5MarginBoostBlocks = b.comment("Blocks added to the offscreen margin in tier 5.").defineInRange("tps_tier5_margin_boost_blocks", 0, -1024, 1024);
        /**
         * The view boosts range from -32 to 32 chunks, and all five default to 0.
         */
        public final IntValue offscreenTpsTier1ViewBoostChunks = b.comment("Chunks added to the view distance in tier 1.").defineInRange("tps_tier1_view_boost_chunks", 0, -32, 32);
        public final IntValue offscreenTpsTier2ViewBoostChunks = b.comment("Chunks added to the view distance in tier 2.").defineInRange("tps_tier2_view_boost_chunks", 0, -32, 32);
        public final IntValue offscreenTpsTier3ViewBoostChunks = b.comment("Chunks added to the view distance in tier 3.").defineInRange("tps_tier3_view_boost_chunks", 0, -32, 32);
        public final IntValue offscreenTpsTier4ViewBoostChunks = b.comment("Chunks added to the view distance in tier 4.").defineInRange("tps_tier4_view_boost_chunks", 0, -32, 32);
        public final IntValue offscreenTpsTier5ViewBoostChunks = b.comment("Chunks added to the view distance in tier 5.").defineInRange("tps_tier5_view_boost_chunks", 0, -32, 32);
        /**
         * Off by default.
         */
        public final BooleanValue saBypassOffscreen = b.comment("Low-TPS gating of Sound Attract goals also applies to onscreen mobs.").define("sa_bypass_offscreen", false);
        /**
         * The three Sound Attract tier thresholds range from 0 to 20 and default to 0, which by
         * their texts turns each tier off.
         */
        public final DoubleValue saOffscreenDistanceTierMaxTps = b.comment("Sound Attract distance tier applies at or below this TPS; 0 disables it.").defineInRange("sa_distance_tier_max_tps", 0.0, 0.0, 20.0);
        public final DoubleValue saOffscreenThrottleTierMaxTps = b.comment("Sound Attract throttle tier applies at or below this TPS; 0 disables it.").defineInRange("sa_throttle_tier_max_tps", 0.0, 0.0, 20.0);
        public final DoubleValue saOffscreenFallbackTierMaxTps = b.comment("Sound Attract fallback tier applies at or below this TPS; 0 disables it.").defineInRange("sa_fallback_tier_max_tps", 0.0, 0.0, 20.0);
        { b.pop(); }

        { b.comment("Caches and budgets backed by Quantified.").push("performance"); }
        /**
         * This switch and the three flagged below are the four that
         * forceMandatoryQuantifiedPerformance sets back to true.
         */
        public final BooleanValue perfEnabled = b.comment("Master switch of the performance features.").define("enabled", true);
        /**
         * Also forced on by forceMandatoryQuantifiedPerformance.
         */
        public final BooleanValue perfAsyncExecutionEnabled = b.comment("Heavy work runs on Quantified's worker threads.").define("async_execution_enabled", true);
        /**
         * Not among the four forced switches, so a file can keep it off.
         */
        public final BooleanValue perfAsyncNavGraphBuildEnabled = b.comment("Navigation graphs are built off the server thread.").define("async_nav_graph_build_enabled", true);
        /**
         * At least 1 chunk, default 16.
         */
        public final IntValue perfAsyncNavGraphMinChunks = b.comment("Regions with at least this many chunks are built off the server thread.").defineInRange("async_nav_graph_min_chunks", 16, 1, 1000000);
        /**
         * The range is 1 to 10000000 chunks and the default is 100000.
         */
        public final IntValue perfNavGraphMaxBuildChunks = b.comment("Largest region in chunks a navigation graph is built for.").defineInRange("nav_graph_max_build_chunks", 100000, 1, 10000000);
        /**
         * Range 1 to 65536 MiB, default 128.
         */
        public final IntValue perfNavTileMaxInflightMib = b.comment("Memory in MiB that navigation tiles being built may use.").defineInRange("nav_tile_max_inflight_mib", 128, 1, 65536);
        public final BooleanValue perfAnvilHeaderIndexEnabled = b.comment("Region file headers are indexed to find generated chunks fast.").define("anvil_header_index_enabled", true);
        /**
         * Also forced on by forceMandatoryQuantifiedPerformance. Its text has
         * cover_cache_ttl_ticks = 0 switch the cache off as well.
         */
        public final BooleanValue perfCoverCacheEnabled = b.comment("Cover search results are cached.").define("cover_cache_enabled", true);
        /**
         * Range 0 to 1000000, default 20 ticks.
         */
        public final IntValue perfCoverCacheTtlTicks = b.comment("Ticks a cached cover result stays valid; 0 disables the cache.").defineInRange("cover_cache_ttl_ticks", 20, 0, 1000000);
        public final IntValue perfCoverCacheMaxEntries = b.comment("Most cached cover results.").defineInRange("cover_cache_max_entries", 512, 1, 1000000);
        /**
         * Example by its text: with the default of 2, threat positions 2 blocks apart or less may
         * share one cache entry.
         */
        public final IntValue perfCoverThreatBucketBlocks = b.comment("Threat positions are rounded to this many blocks for the cover cache.").defineInRange("cover_threat_bucket_blocks", 2, 1, 64);
        public final BooleanValue perfTickEnemyCacheEnabled = b.comment("Enemy queries are shared by a team within one tick.").define("tick_enemy_cache_enabled", true);
        /**
         * Range 0 to 1000000, default 0.
         */
        public final IntValue perfTickEnemyCacheMaxEntries = b.comment("Most cached enemy queries; 0 uses the caller's limit.").defineInRange("tick_enemy_cache_max_entries", 0, 0, 1000000);
        public final BooleanValue perfTickEntityCacheEnabled = b.comment("Entity queries are shared within one tick.").define("tick_entity_cache_enabled", true);
        /**
         * The last of the four switches forced on by forceMandatoryQuantifiedPerformance.
         */
        public final BooleanValue perfWaypointCacheUseQuantified = b.comment("Revive rescue waypoints are cached in Quantified.").define("waypoint_cache_use_quantified", true);
        public final BooleanValue perfExpensiveAiBudgetEnabled = b.comment("Limits expensive AI work per team per tick.").define("expensive_ai_budget_enabled", true);
        /**
         * Range 0 to 1000, default 4, and 0 leaves the work unlimited by its text.
         */
        public final IntValue perfExpensiveAiBudgetPerTeamPerTick = b.comment("Expensive AI runs per team per tick; 0 does not limit.").defineInRange("expensive_ai_budget_per_team_per_tick", 4, 0, 1000);
        { b.pop(); }

        { b.comment("The Tactical Cortex: learned tactical decisions.").push("tactical_cortex"); }
        public final BooleanValue enableTacticalCortex = b.comment("Mobs pick tactics with the learned Cortex.").define("enabled", true);
        /**
         * The range is 1 to 1200 ticks and the default is 5, or four decisions a second per mob.
         */
        public final IntValue tacticalCortexTickInterval = b.comment("Ticks between two Cortex decisions of one mob.").defineInRange("tick_interval", 5, 1, 1200);
        /**
         * alpha and gamma both range from 0 to 1 and default to 0.1 and 0.9.
         */
        public final DoubleValue tacticalCortexAlpha = b.comment("Learning rate.").defineInRange("alpha", 0.1, 0.0, 1.0);
        public final DoubleValue tacticalCortexGamma = b.comment("Discount of future rewards.").defineInRange("gamma", 0.9, 0.0, 1.0);
        public final DoubleValue tacticalCortexEpsilon = b.comment("Starting chance of a random (exploring) decision.").defineInRange("epsilon", 1.0, 0.0, 1.0);
        /**
         * Example by its text: starting at 1.0, 0.9995^n falls to the 0.05 floor after about 5990
         * decisions, which at one decision every 5 ticks is about 29950 ticks.
         */
        public final DoubleValue tacticalCortexEpsilonDecay = b.comment("Factor the exploring chance is multiplied by per decision.").defineInRange("epsilon_decay", 0.9995, 0.0, 1.0);
        /**
         * Range 0 to 1, default 0.05. Nothing keeps it below epsilon.
         */
        public final DoubleValue tacticalCortexMinEpsilon = b.comment("Lowest exploring chance.").defineInRange("min_epsilon", 0.05, 0.0, 1.0);
        public final BooleanValue cortexEnemyReloadAwareness = b.comment("The Cortex sees when an enemy reloads.").define("enemy_reload_awareness", true);
        /**
         * Range 0 to 10, default 0.5.
         */
        public final DoubleValue cortexEnemyReloadRushBias = b.comment("Extra reward for rushing a reloading enemy.").defineInRange("enemy_reload_rush_bias", 0.5, 0.0, 10.0);
        /**
         * The range is 1 to 1200 ticks and the default is 10.
         */
        public final IntValue enemyReloadCacheTtlTicks = b.comment("Ticks an enemy's reload state is cached.").defineInRange("enemy_reload_cache_ttl_ticks", 10, 1, 1200);

        { b.comment("Rewards and penalties the Cortex learns from.").push("rewards"); }
        /**
         * Path tactical_cortex.rewards.reward_high_ground. Every value in this section ranges from
         * -1000 to 1000, so any sign is accepted.
         */
        public final DoubleValue cortexRewardHighGround = b.comment("Reward for holding higher ground than the target.").defineInRange("reward_high_ground", 2.0, -1000.0, 1000.0);
        public final DoubleValue cortexPenaltyEnemyLooking = b.comment("Penalty per decision while the enemy looks at the mob.").defineInRange("penalty_enemy_looking", -0.5, -1000.0, 1000.0);
        public final DoubleValue cortexRewardShieldBreak = b.comment("Reward for breaking an enemy's shield.").defineInRange("reward_shield_break", 25.0, -1000.0, 1000.0);
        /**
         * Example by its text: losing a quarter of health weighs 0.25 × 100 = 25 at the default.
         */
        public final DoubleValue cortexPenaltyHealthLostMult = b.comment("Penalty per fraction of health lost.").defineInRange("penalty_health_lost_mult", 100.0, -1000.0, 1000.0);
        public final DoubleValue cortexRewardReviveSuccess = b.comment("Reward for a finished revive.").defineInRange("reward_revive_success", 15.0, -1000.0, 1000.0);
        public final DoubleValue cortexRewardReviveProgress = b.comment("Reward per step of revive progress.").defineInRange("reward_revive_progress", 2.0, -1000.0, 1000.0);
        public final DoubleValue cortexPenaltyReviveFalse = b.comment("Penalty for starting a revive that cannot succeed.").defineInRange("penalty_revive_false", -5.0, -1000.0, 1000.0);
        /**
         * The defaults are 50 for a match and -20 for a mismatch.
         */
        public final DoubleValue cortexRewardWeaponMatch = b.comment("Reward for fighting at the weapon's preferred range.").defineInRange("reward_weapon_match", 50.0, -1000.0, 1000.0);
        public final DoubleValue cortexPenaltyWeaponMismatch = b.comment("Penalty for fighting outside the weapon's range.").defineInRange("penalty_weapon_mismatch", -20.0, -1000.0, 1000.0);
        public final DoubleValue cortexRewardRangeFallback = b.comment("Reward for a sane range when the weapon is unknown.").defineInRange("reward_range_fallback", 1.0, -1000.0, 1000.0);
        /**
         * Default -50.
         */
        public final DoubleValue cortexRewardFloorClip = b.comment("Lowest total reward of one decision.").defineInRange("reward_floor_clip", -50.0, -1000.0, 1000.0);
        public final DoubleValue cortexPenaltyTimePressure = b.comment("Penalty per decision, so fights do not drag on.").defineInRange("penalty_time_pressure", -0.05, -1000.0, 1000.0);
        /**
         * The knockdown reward and the knockdown penalty default to 35 and -35.
         */
        public final DoubleValue cortexRewardKnockdownEnemy = b.comment("Reward for downing an enemy.").defineInRange("reward_knockdown_enemy", 35.0, -1000.0, 1000.0);
        public final DoubleValue cortexPenaltyBeingKnockedDown = b.comment("Penalty for being downed.").defineInRange("penalty_being_knocked_down", -35.0, -1000.0, 1000.0);
        public final DoubleValue cortexRewardDamageDealt = b.comment("Reward per point of damage dealt.").defineInRange("reward_damage_dealt", 0.5, -1000.0, 1000.0);
        /**
         * The default is 60, while the training terminal kill reward defaults to 75.
         */
        public final DoubleValue realWorldKillReward = b.comment("Terminal reward for a kill outside training.").defineInRange("real_world_kill_reward", 60.0, -1000.0, 1000.0);
        /**
         * Example by its text: a target left at 6 health gives 6 × 4 = 24 at the default. The
         * section close after it pops twice, leaving rewards and tactical_cortex.
         */
        public final DoubleValue realWorldFailedKillPenaltyPerRemainingHealth = b.comment("Penalty per health point the target kept when a fight ends without a kill.").defineInRange("real_world_failed_kill_penalty_per_remaining_health", 4.0, -1000.0, 1000.0);
        { b.pop().pop(); }

        { b.comment("The Cortex web dashboard.").push("dashboard"); }
        public final BooleanValue dashboardEnabled = b.comment("The dashboard starts with the server.").define("enabled", true);
        /**
         * No validator, so any text is accepted as the listen address. The default is the loopback
         * address.
         */
        public final ConfigValue<String> tacticalCortexDashboardBindAddress = b.comment("Address the dashboard listens on; 127.0.0.1 keeps it local.").define("bind_address", "127.0.0.1");
        /**
         * The range 1 to 65535 covers every valid port number; the default is 25688.
         */
        public final IntValue tacticalCortexDashboardPort = b.comment("Port the dashboard listens on.").defineInRange("port", 25688, 1, 65535);
        { b.pop(); }

        { b.comment("Training arenas for the Cortex.").push("training"); }
        public final BooleanValue trainingRuntimeEnabled = b.comment("Training arenas run.").define("runtime_enabled", true);
        /**
         * Off by default. Its text names /tmtrain freeze as what sets it.
         */
        public final BooleanValue trainingFrozen = b.comment("Learning is frozen and the champion snapshot is used (set by /tmtrain freeze).").define("frozen", false);
        /**
         * Range 1 to 64, default 1.
         */
        public final IntValue trainingMaxActiveArenas = b.comment("Arenas running at once.").defineInRange("max_active_arenas", 1, 1, 64);
        /**
         * Range 16 to 4096 blocks, default 128.
         */
        public final IntValue trainingArenaGridSpacing = b.comment("Blocks between arena origins.").defineInRange("arena_grid_spacing", 128, 16, 4096);
        public final BooleanValue trainingStrictStructureReset = b.comment("Arenas are rebuilt block by block between episodes.").define("strict_structure_reset", true);
        /**
         * Range 1 to 64, default 1 episode per tick.
         */
        public final IntValue trainingEpisodeApplyBudgetPerTick = b.comment("Finished episodes applied per tick.").defineInRange("episode_apply_budget_per_tick", 1, 1, 64);
        public final DoubleValue trainingEpsilonStart = b.comment("Starting exploring chance in training.").defineInRange("epsilon_start", 1.0, 0.0, 1.0);
        /**
         * Same default and range as tactical_cortex.epsilon_decay, but a separate key.
         */
        public final DoubleValue trainingEpsilonDecay = b.comment("Factor the training exploring chance is multiplied by per decision.").defineInRange("epsilon_decay", 0.9995, 0.0, 1.0);
        public final DoubleValue trainingMinEpsilon = b.comment("Lowest exploring chance in training.").defineInRange("min_epsilon", 0.05, 0.0, 1.0);
        /**
         * The kill reward and death penalty default to 75 and -75.
         */
        public final DoubleValue trainingTerminalKillReward = b.comment("Terminal reward for a kill in training.").defineInRange("terminal_kill_reward", 75.0, -1000.0, 1000.0);
        public final DoubleValue trainingTerminalDeathPenalty = b.comment("Terminal penalty for dying in training.").defineInRange("terminal_death_penalty", -75.0, -1000.0, 1000.0);
        public final IntValue mobArenaHealthAmount = b.comment("Max health of arena mobs.").defineInRange("mob_health_amount", 20, 1, 1024);
        /**
         * Range 0 to 1024, default 0.
         */
        public final IntValue mobArenaShieldAmount = b.comment("Shield armor given to arena mobs; 0 gives none.").defineInRange("mob_shield_amount", 0, 0, 1024);
        public final IntValue playerArenaHealthAmount = b.comment("Max health of players in an arena.").defineInRange("player_health_amount", 20, 1, 1024);
        { b.pop(); }

        { b.comment("Learning from players' demonstrations.").push("player_demo"); }
        public final BooleanValue playerDemoEnabled = b.comment("Players' fights are recorded as demonstrations.").define("enabled", true);
        /**
         * Range 0 to 10, default 1.0.
         */
        public final DoubleValue playerDemoGlobalScale = b.comment("Weight of demonstrations in learning.").defineInRange("global_scale", 1.0, 0.0, 10.0);
        /**
         * The range is 1 to 1440 minutes, so saves happen at least once a day.
         */
        public final IntValue playerDemoAutosaveIntervalMinutes = b.comment("Minutes between two saves of the demonstrations.").defineInRange("autosave_interval_minutes", 5, 1, 1440);
        { b.pop(); }

        { b.comment("Holding strongpoints.").push("strongpoint"); }
        public final BooleanValue strongpointResponseEnabled = b.comment("Teams learn responses to strongpoints.").define("response_enabled", true);
        public final BooleanValue strongpointLearningEnabled = b.comment("Strongpoint tactics are learned.").define("learning_enabled", true);
        public final IntValue strongpointLayoutRefreshTicks = b.comment("Ticks between two scans of a strongpoint's layout.").defineInRange("layout_refresh_ticks", 100, 1, 1000000);
        /**
         * At least 1 tick, default 100.
         */
        public final IntValue strongpointMobilityBudgetTicks = b.comment("Ticks a holder may spend moving per lease.").defineInRange("mobility_budget_ticks", 100, 1, 1000000);
        /**
         * The cooldown may be 0 and defaults to 40 ticks.
         */
        public final IntValue strongpointRepositionCooldownTicks = b.comment("Ticks between two repositions of a holder.").defineInRange("reposition_cooldown_ticks", 40, 0, 1000000);
        /**
         * Range 0 to 64 blocks, default 3.
         */
        public final DoubleValue strongpointLocalMovementRadiusBlocks = b.comment("Distance in blocks a holder may move from its spot.").defineInRange("local_movement_radius_blocks", 3.0, 0.0, 64.0);
        { b.pop(); }

        { b.comment("TaCZ guns.").push("tacz"); }
        public final BooleanValue taczGunTacticsEnabled = b.comment("Gun data from TaCZ tunes strafing and skirmishing.").define("gun_tactics_enabled", true);
        /**
         * At least 1 tick, default 40.
         */
        public final IntValue taczGunTacticsRefreshIntervalTicks = b.comment("Ticks between two reads of the held gun's data.").defineInRange("refresh_interval_ticks", 40, 1, 1000000);
        /**
         * rpm_min and rpm_max are each limited to 1 to 10000 but not to each other. The defaults
         * of 60 and 900 span the slow-to-fast scale of the strafe, toggle and skirmish pairs
         * below.
         */
        public final IntValue taczGunTacticsRpmMin = b.comment("Fire rate in rounds per minute treated as slowest.").defineInRange("rpm_min", 60, 1, 10000);
        public final IntValue taczGunTacticsRpmMax = b.comment("Fire rate in rounds per minute treated as fastest.").defineInRange("rpm_max", 900, 1, 10000);
        /**
         * The three slow/fast pairs default to 0.8/1.2 strafe, 1.3/0.7 toggle interval and 1.2/0.8
         * skirmish duration.
         */
        public final DoubleValue taczGunTacticsStrafeScaleMin = b.comment("Strafe scale of the slowest-firing guns.").defineInRange("strafe_scale_min", 0.8, 0.0, 4.0);
        public final DoubleValue taczGunTacticsStrafeScaleMax = b.comment("Strafe scale of the fastest-firing guns.").defineInRange("strafe_scale_max", 1.2, 0.0, 4.0);
        public final DoubleValue taczGunTacticsToggleIntervalScaleSlow = b.comment("Strafe flip interval scale of slow guns.").defineInRange("toggle_interval_scale_slow", 1.3, 0.1, 4.0);
        public final DoubleValue taczGunTacticsToggleIntervalScaleFast = b.comment("Strafe flip interval scale of fast guns.").defineInRange("toggle_interval_scale_fast", 0.7, 0.1, 4.0);
        public final DoubleValue taczGunTacticsSkirmishDurationScaleSlow = b.comment("Skirmish duration scale of slow guns.").defineInRange("skirmish_duration_scale_slow", 1.2, 0.1, 4.0);
        public final DoubleValue taczGunTacticsSkirmishDurationScaleFast = b.comment("Skirmish duration scale of fast guns.").defineInRange("skirmish_duration_scale_fast", 0.8, 0.1, 4.0);
        /**
         * Range 0 to 1000000, default 100. The value 0 stops these logs by its text.
         */
        public final IntValue taczGunTacticsDebugLogIntervalTicks = b.comment("Ticks between two gun tactics logs while debug is on; 0 logs none.").defineInRange("debug_log_interval_ticks", 100, 0, 1000000);
        /**
         * On by default; it sits in the tacz section, not inside preferred_range.
         */
        public final BooleanValue taczGunPreferSkirmishWhenCantShoot = b.comment("A gunner that cannot shoot skirmishes instead of standing.").define("gun_prefer_skirmish_when_cant_shoot", true);

        { b.comment("Preferred fighting range per gun type, as fractions of 32 (min) and 64 (max) blocks.").push("preferred_range"); }
        /**
         * Path tacz.preferred_range.enabled.
         */
        public final BooleanValue taczGunPreferredRangeEnabled = b.comment("Gunners keep their gun type's preferred range.").define("enabled", true);
        public final BooleanValue taczGunPreferredRangeRequireDetectionRange = b.comment("The range is kept only while the target is within detection range.").define("require_detection_range", true);
        /**
         * abs_min ranges from 0 to 256 and abs_max from 1 to 256. Neither is checked against the
         * other, and the defaults are 4 and 64.
         */
        public final DoubleValue taczGunPreferredRangeAbsMin = b.comment("Shortest preferred range in blocks.").defineInRange("abs_min", 4.0, 0.0, 256.0);
        public final DoubleValue taczGunPreferredRangeAbsMax = b.comment("Longest preferred range in blocks.").defineInRange("abs_max", 64.0, 1.0, 256.0);
        public final DoubleValue taczGunRangeShotgunMinFrac = b.comment("Shortest range fraction for shotguns.").defineInRange("shotgun_min_frac", 0.0, 0.0, 4.0);
        /**
         * Example by the section's text: the default shotgun maximum of 0.25 reads as 0.25 × 64 =
         * 16 blocks.
         */
        public final DoubleValue taczGunRangeShotgunMaxFrac = b.comment("Longest range fraction for shotguns.").defineInRange("shotgun_max_frac", 0.25, 0.0, 4.0);
        /**
         * Every fraction may range from 0 to 4. Example by the section's text: the SMG minimum of
         * 0.1 reads as 0.1 × 32 = 3.2 blocks.
         */
        public final DoubleValue taczGunRangeSmgMinFrac = b.comment("Shortest range fraction for SMGs.").defineInRange("smg_min_frac", 0.1, 0.0, 4.0);
        public final DoubleValue taczGunRangeSmgMaxFrac = b.comment("Longest range fraction for SMGs.").defineInRange("smg_max_frac", 0.4, 0.0, 4.0);
        public final DoubleValue taczGunRangePistolMinFrac = b.comment("Shortest range fraction for pistols.").defineInRange("pistol_min_frac", 0.1, 0.0, 4.0);
        public final DoubleValue taczGunRangePistolMaxFrac = b.comment("Longest range fraction for pistols.").defineInRange("pistol_max_frac", 0.35, 0.0, 4.0);
        public final DoubleValue taczGunRangeRifleMinFrac = b.comment("Shortest range fraction for rifles.").defineInRange("rifle_min_frac", 0.3, 0.0, 4.0);
        public final DoubleValue taczGunRangeRifleMaxFrac = b.comment("Longest range fraction for rifles.").defineInRange("rifle_max_frac", 0.7, 0.0, 4.0);
        public final DoubleValue taczGunRangeMgMinFrac = b.comment("Shortest range fraction for machine guns.").defineInRange("mg_min_frac", 0.3, 0.0, 4.0);
        public final DoubleValue taczGunRangeMgMaxFrac = b.comment("Longest range fraction for machine guns.").defineInRange("mg_max_frac", 0.75, 0.0, 4.0);
        /**
         * Example by the section's text: the sniper minimum of 0.75 reads as 0.75 × 32 = 24
         * blocks, and the maximum of 1.0 as 64 blocks.
         */
        public final DoubleValue taczGunRangeSniperMinFrac = b.comment("Shortest range fraction for sniper rifles.").defineInRange("sniper_min_frac", 0.75, 0.0, 4.0);
        public final DoubleValue taczGunRangeSniperMaxFrac = b.comment("Longest range fraction for sniper rifles.").defineInRange("sniper_max_frac", 1.0, 0.0, 4.0);
        public final DoubleValue taczGunRangeRpgMinFrac = b.comment("Shortest range fraction for rocket launchers.").defineInRange("rpg_min_frac", 0.4, 0.0, 4.0);
        /**
         * Last preferred-range key; the pop after it returns to the tacz section.
         */
        public final DoubleValue taczGunRangeRpgMaxFrac = b.comment("Longest range fraction for rocket launchers.").defineInRange("rpg_max_frac", 0.7, 0.0, 4.0);
        { b.pop(); }

        { b.comment("Resyncing TaCZ gun state that got stuck.").push("resync"); }
        /**
         * Path tacz.resync.blocked_shoot_resync_enabled, on by default.
         */
        public final BooleanValue taczBlockedShootResyncEnabled = b.comment("A gun stuck refusing to shoot is resynced.").define("blocked_shoot_resync_enabled", true);
        /**
         * At least 1 tick, default 30.
         */
        public final IntValue taczBlockedShootResyncStuckTicks = b.comment("Ticks a gun must refuse to shoot before a resync.").defineInRange("blocked_shoot_resync_stuck_ticks", 30, 1, 1000000);
        /**
         * At least 1 tick, default 20, one second at 20 ticks per second.
         */
        public final IntValue taczBlockedShootResyncRequestIntervalTicks = b.comment("Ticks between two resync requests.").defineInRange("blocked_shoot_resync_request_interval_ticks", 20, 1, 1000000);
        /**
         * Its text makes it act only while blocked_shoot_resync_enabled is off, and that switch
         * defaults to on.
         */
        public final BooleanValue taczBoltingResyncEnabled = b.comment("A gun stuck bolting is resynced while the blocked-shoot resync is off.").define("bolting_resync_enabled", true);
        /**
         * Its defaults match the blocked-shoot pair, 30 and 20 ticks.
         */
        public final IntValue taczBoltingResyncStuckTicks = b.comment("Ticks a gun must stay bolting before a resync.").defineInRange("bolting_resync_stuck_ticks", 30, 1, 1000000);
        public final IntValue taczBoltingResyncRequestIntervalTicks = b.comment("Ticks between two bolting resync requests.").defineInRange("bolting_resync_request_interval_ticks", 20, 1, 1000000);
        { b.pop(); }

        { b.comment("Fault injection for testing gun snapshot sync; leave off.").push("snapshot_fault"); }
        /**
         * Off by default. The five values below only shape snapshots while this switch is on.
         */
        public final BooleanValue taczSnapshotFaultInjectionEnabled = b.comment("Gun snapshots on the client are delayed, duplicated, reordered or dropped.").define("injection_enabled", false);
        /**
         * Range 0 to 60000 ms, default 0.
         */
        public final IntValue taczSnapshotFaultDelayMs = b.comment("Delay in milliseconds added to each snapshot.").defineInRange("delay_ms", 0, 0, 60000);
        /**
         * Range 0 to 10000. Example by its text: with 3, the third, sixth and ninth snapshots are
         * duplicated.
         */
        public final IntValue taczSnapshotFaultDuplicateEvery = b.comment("Every n-th snapshot is duplicated; 0 duplicates none.").defineInRange("duplicate_every", 0, 0, 10000);
        public final BooleanValue taczSnapshotFaultReverseAdjacent = b.comment("Adjacent snapshots are swapped.").define("reverse_adjacent", false);
        /**
         * Range 0 to 100, default 0.
         */
        public final IntValue taczSnapshotFaultLossPercent = b.comment("Percent of snapshots dropped.").defineInRange("loss_percent", 0, 0, 100);
        /**
         * The range covers every int value, from Integer.MIN_VALUE to Integer.MAX_VALUE. The
         * section close after it pops twice, leaving snapshot_fault and tacz.
         */
        public final IntValue taczSnapshotFaultSeed = b.comment("Random seed of the injected faults.").defineInRange("seed", 0, -2147483648, 2147483647);
        { b.pop().pop(); }

        { b.comment("Other mods.").push("compat"); }
        /**
         * Path compat.sprintify_integration, on by default.
         */
        public final BooleanValue enableSprintifyIntegration = b.comment("Sprintify's sprint boost applies to team mobs.").define("sprintify_integration", true);
        /**
         * On by default; its text ties it to the Sprintify integration switch above.
         */
        public final BooleanValue sprintifyApplyStepHeight = b.comment("Sprintify's step height boost applies too.").define("sprintify_apply_step_height", true);
        /**
         * On by default.
         */
        public final BooleanValue hyperslideSeparateCrawlKey = b.comment("Hyperslide's slide and the downed crawl use separate keys.").define("hyperslide_separate_crawl_key", true);
        /**
         * Off by default. It is the last key, and the pop after it closes the last open section
         * before build() runs in SPEC.
         */
        public final BooleanValue hyperslideCompatDebug = b.comment("Logs Hyperslide compat decisions.").define("hyperslide_debug", false);
        { b.pop(); }
        /**
         * NONE always passes. Otherwise the master switch must be on, and the directive's own switch
         * where it has one; retreat and ambush have none.
         */
        public boolean isDirectiveEnabled(TeamOrders.Order order) {
            // NONE and null return true before the master switch is read, so they pass even when
            // orders.enabled is off.
            if (order == null || order == TeamOrders.Order.NONE) return true;
            // From here on the master switch overrides everything. Example: with orders off, MARCH
            // returns false even when march.enabled is on.
            if (!ordersEnabled.get()) return false;
            // Example: with orders on and march.enabled off, MARCH returns false while RETREAT
            // still returns true.
            return switch (order) {
                case ONSLAUGHT -> onslaughtDirectiveEnabled.get();
                case SUPPRESSION -> suppressionDirectiveEnabled.get();
                case PINCER -> pincerEnabled.get();
                case MARCH -> marchEnabled.get();
                // Covers every other order, including retreat and ambush, so these pass whenever
                // the master switch is on.
                default -> true;
            };
        }

        /** Lookout has no switch of its own and follows the master switch. */
        public boolean isLookoutDirectiveEnabled() {
            // Same value as ordersEnabled.get(), with none of the per-directive switches taken
            // into account.
            return ordersEnabled.get();
        }

        public AuthorityMode hierarchicalMode() {
            // The only reader of the private hierarchical_mode handle.
            return hierarchicalAuthorityMode.get();
        }

        /**
         * Quantified is a required dependency, so the old off switches of the features it backs are
         * turned back on in memory (the file changes only on the next save). True when any was off.
         */
        public boolean forceMandatoryQuantifiedPerformance() {
            // Set once any switch is found off; it stays true even if later switches were already
            // on.
            boolean forced = false;
            // Only these four switches are forced. The other performance switches, such as
            // async_nav_graph_build_enabled, keep whatever value the file holds.
            for (BooleanValue v : List.of(perfEnabled, perfAsyncExecutionEnabled, perfCoverCacheEnabled, perfWaypointCacheUseQuantified)) {
                if (!v.get()) {
                    // set changes the value held in memory, so later get() calls return true.
                    v.set(true);
                    forced = true;
                }
            }
            // Example: if only cover_cache_enabled is off, that one is set to true and the method
            // returns true; with all four on it returns false and changes nothing.
            return forced;
        }
    }
}
