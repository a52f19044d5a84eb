/*
 * Keeps a fixed-size, in-memory log of shadow-mode diagnostic events, such as writer activity,
 * grant intents and mismatches, together with per-kind tallies. Every observe method funnels into
 * append, which does nothing unless enabled() reports diagnostics on and the authority mode
 * SHADOW. A test override, when set, takes priority over the config. Storage is a 256-slot ring of
 * parallel arrays in which the oldest entry is overwritten once the ring is full. All shared
 * buffer state is read and written under the class lock, because every public accessor and
 * recorder is static synchronized.
 */
package com.weldalin.apexcore.team.execution;

import com.weldalin.apexcore.config.TeamConfig;
import com.weldalin.apexcore.team.TeamDirectiveOutcome;
import com.weldalin.apexcore.team.TeamDirectiveRequest;

import java.util.Arrays;
import java.util.UUID;

import javax.annotation.Nullable;

public final class ShadowExecutionObserver {
    /**
     * When non-null, this replaces the config lookup in enabled(); it is volatile so an override
     * set on one thread is seen by recorders on others.
     */
    @Nullable
    private static volatile AuthorityMode TEST_MODE;
    private static volatile boolean TEST_DIAGNOSTICS = true;
    private static final int BUFFER_LIMIT = 256;
    public enum Kind {
        GRANT_INTENT, TARGET_WRITER, LOOK_WRITER, MOVE_WRITER, FIRE_WRITER, TARGET_PROXY,
        STALE_GENERATION, COMMIT_RENEWAL, CROSS_ARENA, TARGETLESS_EXTERNAL_GOAL,
        SUPPRESSION_OVERWRITE, LIFECYCLE_MISMATCH, GRANT_CONFLICT, UNCLASSIFIED_LEGACY_WRITER,
        SHADOW_ROLLBACK
    }
    /**
     * The compact constructor turns a null detail into an empty string, matching how append stores
     * details.
     */
    public record Entry(long tick, int teamId, @Nullable UUID memberId, Kind kind, String detail){
        public Entry { detail = detail == null ? "" : detail; }
    }
    // Ring buffer storage, indexed by head position
    private static final long[] TICKS = new long[BUFFER_LIMIT];
    /**
     * Slot head is the next one to write; the live entries are the size slots ending just before
     * head, oldest first.
     */
    private static final int[] TEAM_IDS = new int[BUFFER_LIMIT];
    private static final UUID[] MEMBER_IDS = new UUID[BUFFER_LIMIT];
    private static final Kind[] KINDS = new Kind[BUFFER_LIMIT];
    private static final String[] DETAILS = new String[BUFFER_LIMIT];
    /**
     * Counts how many entries of each kind are currently held, indexed by ordinal, and is
     * decremented when an entry is evicted, so kindCount needs no scan.
     */
    private static final int[] KIND_COUNTS = new int[Kind.values().length];
    private static int head;
    private static int size;
    private ShadowExecutionObserver() {}
    /**
     * Any exception or error thrown while reading the override or the config makes diagnostics
     * report as off instead of propagating. Both the diagnostics flag and SHADOW mode are
     * required.
     */
    public static boolean enabled(){try{AuthorityMode testMode=TEST_MODE;if(testMode!=null)return TEST_DIAGNOSTICS&&testMode==AuthorityMode.SHADOW;return TeamConfig.COMMON.hierarchicalDiagnostics.get()&&TeamConfig.COMMON.hierarchicalMode()==AuthorityMode.SHADOW;}catch(Throwable ignored){return false;}}
    /**
     * Resets KIND_COUNTS together with the ring; clearing only the arrays would leave stale kind
     * totals.
     */
    public static synchronized void clearShadowBuffers(){Arrays.fill(TICKS,0L);Arrays.fill(TEAM_IDS,0);Arrays.fill(MEMBER_IDS,null);Arrays.fill(KINDS,null);Arrays.fill(DETAILS,null);Arrays.fill(KIND_COUNTS,0);head=0;size=0;}
    public static synchronized int size(){return size;}
    /**
     * Returns null when empty; the newest entry sits one slot behind head, wrapping so that head 0
     * reads slot 255.
     */
    public static synchronized Entry latest(){if(size==0)return null;int index=(head-1+BUFFER_LIMIT)%BUFFER_LIMIT;return entryAt(index);}
    /**
     * Walks the entries from oldest to newest; with size 256 and head 3, i = 0 maps to slot 3, the
     * oldest. Adding BUFFER_LIMIT keeps the index non-negative, since head minus size is never
     * below -256.
     */
    public static synchronized int teamCount(int teamId){int count=0;for(int i=0;i<size;i++){int index=(head-size+i+BUFFER_LIMIT)%BUFFER_LIMIT;if(TEAM_IDS[index]==teamId)count++;}return count;}
    /**
     * A null memberId always counts 0, even though entries may be stored with a null member.
     */
    public static synchronized int memberCount(@Nullable UUID memberId){if(memberId==null)return 0;int count=0;for(int i=0;i<size;i++){int index=(head-size+i+BUFFER_LIMIT)%BUFFER_LIMIT;if(memberId.equals(MEMBER_IDS[index]))count++;}return count;}
    public static synchronized int kindCount(Kind kind){return kind==null?0:KIND_COUNTS[kind.ordinal()];}
    /**
     * Only grant intents and directives carry a real tick; every writer, mismatch and lifecycle
     * observation is stored with tick 0.
     */
    public static synchronized void observeGrantIntent(int teamId,@Nullable UUID memberId,long tick,String detail){append(tick,teamId,memberId,Kind.GRANT_INTENT,detail);}    public static synchronized void observeWriter(int teamId,@Nullable UUID memberId,Kind kind,String detail){if(kind==null)return;append(0L,teamId,memberId,kind,detail);}
    public static synchronized void observeMismatch(int teamId,@Nullable UUID memberId,Kind kind,String detail){if(kind==null)return;append(0L,teamId,memberId,kind,detail);}
    /**
     * A directive is logged as a GRANT_INTENT whose detail is the desired order's name, or an
     * empty string when there is none.
     */
    public static synchronized void observeDirective(TeamDirectiveRequest request, TeamDirectiveOutcome outcome){if(request==null)return;append(request.now,request.teamId,request.actorUuid,Kind.GRANT_INTENT,request.desiredOrder==null?"":request.desiredOrder.name());}
    public static synchronized void observeTargetWriter(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.TARGET_WRITER,detail);}    public static synchronized void observeLookWriter(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.LOOK_WRITER,detail);}
    public static synchronized void observeMoveWriter(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.MOVE_WRITER,detail);}    public static synchronized void observeFireWriter(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.FIRE_WRITER,detail);}
    public static synchronized void observeProxyReplacement(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.TARGET_PROXY,detail);}
    public static synchronized void observeStaleGeneration(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.STALE_GENERATION,detail);}
    public static synchronized void observeCommitRenewal(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.COMMIT_RENEWAL,detail);}    public static synchronized void observeGrantConflict(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.GRANT_CONFLICT,detail);}
    public static synchronized void observeCrossArena(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.CROSS_ARENA,detail);}
    public static synchronized void observeTargetlessExternalGoal(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.TARGETLESS_EXTERNAL_GOAL,detail);}
    public static synchronized void observeSuppressionOverwrite(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.SUPPRESSION_OVERWRITE,detail);}
    public static synchronized void observeUnclassifiedLegacyWriter(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.UNCLASSIFIED_LEGACY_WRITER,detail);}
    public static synchronized void observeRollback(int teamId,@Nullable UUID memberId,String detail){append(0L,teamId,memberId,Kind.SHADOW_ROLLBACK,detail);}
    public static synchronized void observeLifecycle(int teamId,@Nullable UUID memberId,Kind kind,String detail){if(kind==null)return;append(0L,teamId,memberId,kind,detail);}
    /**
     * Not synchronized; because both fields are volatile, the new values apply from the next
     * append on any thread.
     */
    public static void setTestOverride(@Nullable AuthorityMode mode,boolean diagnostics){TEST_MODE=mode;TEST_DIAGNOSTICS=diagnostics;}
    public static void clearTestOverride(){TEST_MODE=null;TEST_DIAGNOSTICS=true;}
    /**
     * Callers must hold the class lock, which every public observe method does. When the ring is
     * full, slot head holds the oldest entry, so its kind is uncounted before being overwritten.
     * For example, with size 256 and head 10, slot 10 is replaced and head moves to 11, while size
     * stays 256.
     */
    private static void append(long tick,int teamId,@Nullable UUID memberId,Kind kind,String detail){if(!enabled()||kind==null)return;if(size==BUFFER_LIMIT){Kind previous=KINDS[head];if(previous!=null)KIND_COUNTS[previous.ordinal()]--;}else size++;TICKS[head]=tick;TEAM_IDS[head]=teamId;MEMBER_IDS[head]=memberId;KINDS[head]=kind;DETAILS[head]=detail==null?"":detail;KIND_COUNTS[kind.ordinal()]++;head=(head+1)%BUFFER_LIMIT;}
    private static Entry entryAt(int index){return new Entry(TICKS[index],TEAM_IDS[index],MEMBER_IDS[index],KINDS[index],DETAILS[index]);}
}
