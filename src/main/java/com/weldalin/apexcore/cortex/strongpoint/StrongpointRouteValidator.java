/*
 * Decides whether a candidate block position is usable by applying four predicates in order:
 * loaded and walkable, reachable, traffic-free, option-safe. admit returns only pass or fail and
 * stops at the first failing check. Cache.validate reports which check failed and remembers that
 * result per position and graph revision. Traffic rejections are never remembered, so they are
 * re-tested on every call.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;

public final class StrongpointRouteValidator {
	private StrongpointRouteValidator() { }
	public enum Result { REACHABLE, UNLOADED_OR_BLOCKED, UNREACHABLE, TRAFFIC_REJECTED, OPTION_UNSAFE, REJECTED }
	/**
	 * Any null argument yields false.
	 */
	public static boolean admit(BlockPos candidate, Predicate<BlockPos> loadedWalkable, Predicate<BlockPos> regionalReachable, Predicate<BlockPos> trafficFree, Predicate<BlockPos> optionSafe){ return candidate!=null && loadedWalkable!=null && regionalReachable!=null && trafficFree!=null && optionSafe!=null && loadedWalkable.test(candidate) && regionalReachable.test(candidate) && trafficFree.test(candidate) && optionSafe.test(candidate); }
	/** Revision-bound validator cache; traffic rejections are never cached. */
	public static final class Cache { private record Key(long pos, long revision){} private final Map<Key,Result> entries = new LinkedHashMap<>();
		/**
		 * A null predicate counts as a failure of its check. Entries for old revisions stay until
		 * clear, so callers must clear to bound memory.
		 */
		public Result validate(BlockPos candidate, long graphRevision, Predicate<BlockPos> route, Predicate<BlockPos> loadedWalkable, Predicate<BlockPos> trafficFree, Predicate<BlockPos> optionSafe){ if(candidate==null)return Result.REJECTED; Key key=new Key(candidate.m_121878_(),graphRevision); Result existing=entries.get(key); if(existing!=null&&existing!=Result.TRAFFIC_REJECTED)return existing; Result result=loadedWalkable==null||!loadedWalkable.test(candidate)?Result.UNLOADED_OR_BLOCKED:(route==null||!route.test(candidate))?Result.UNREACHABLE:(trafficFree==null||!trafficFree.test(candidate))?Result.TRAFFIC_REJECTED:(optionSafe==null||!optionSafe.test(candidate))?Result.OPTION_UNSAFE:Result.REACHABLE; if(result!=Result.TRAFFIC_REJECTED)entries.put(key,result); return result; }
		public void clear(){entries.clear();} }
}
