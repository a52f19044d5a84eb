/*
 * Keeps a table of learned values for five strongpoint options, keyed by each state's stableKey
 * string. select picks the highest scoring allowed option. selectTraining sometimes explores at
 * random, with a chance that falls as episodes complete. update applies one time-discounted
 * temporal-difference step per finished episode, and reward builds the clipped reward it consumes.
 * Both methods read completedEpisodes, which update advances. Rows are evicted in first-insertion
 * order once more than MAX_STATE_ROWS exist, and restore plus restoreCompletedEpisodes rebuild the
 * table from saved values.
 */
package com.weldalin.apexcore.cortex.strongpoint;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

public final class StrongpointPolicyV1 {
	/**
	 * trim enforces MAX_STATE_ROWS after every update and restore.
	 */
	public static final int SCHEMA_VERSION = 2; public static final int MAX_STATE_ROWS = 512;
	private final long seed;
	/**
	 * Insertion order matters: trim evicts the first-inserted key even if it was updated recently,
	 * because re-putting an existing key does not move it.
	 */
	private final LinkedHashMap<String, EnumMap<StrongpointOption,Double>> q = new LinkedHashMap<>();
	private final LinkedHashMap<String, EnumMap<StrongpointOption,Integer>> visits = new LinkedHashMap<>();
	/**
	 * Counts update calls; it drives the epsilon decay, the shaping fade in reward and the
	 * exploration seed.
	 */
	private int completedEpisodes;
	public StrongpointPolicyV1(long seed) { this.seed=seed; }
	public StrongpointOption select(StrongpointPolicyState state, Map<StrongpointOption,StrongpointActionMask.MaskDecision> mask){ return select(state,mask,Map.of()); }
	public StrongpointOption select(StrongpointPolicyState state, Map<StrongpointOption,StrongpointActionMask.MaskDecision> mask, Map<StrongpointOption,Double> doctrinePriors){ return selectBest(state,mask,doctrinePriors); }
	public StrongpointOption selectTraining(StrongpointPolicyState state, Map<StrongpointOption,StrongpointActionMask.MaskDecision> mask, Map<StrongpointOption,Double> doctrinePriors){
		// An option absent from the mask counts as masked, so a null or empty mask gives an empty
		// list and a null result.
		List<StrongpointOption> allowed=preferenceOrder().stream().filter(option->mask!=null&&mask.getOrDefault(option,StrongpointActionMask.MaskDecision.masked("missing_mask")).allowed()).toList(); if(allowed.isEmpty()) return null;
		// The same seed, state key and episode count always reproduce the same choice, so training
		// decisions can be replayed.
		long decisionSeed=mix(seed^(long)state.stableKey().hashCode()^((long)completedEpisodes<<32)); SplittableRandom random=new SplittableRandom(decisionSeed);
		// Explore with probability epsilon: 0.25 at 0 episodes, about 0.092 at 50, and the 0.05
		// floor from about 81 on.
		if(random.nextDouble()<epsilon(completedEpisodes)) return allowed.get(random.nextInt(allowed.size()));
		return best(state,allowed,doctrinePriors);
	}
	private StrongpointOption selectBest(StrongpointPolicyState state, Map<StrongpointOption,StrongpointActionMask.MaskDecision> mask, Map<StrongpointOption,Double> doctrinePriors){
		List<StrongpointOption> allowed=preferenceOrder().stream().filter(option->mask!=null&&mask.getOrDefault(option,StrongpointActionMask.MaskDecision.masked("missing_mask")).allowed()).toList(); if(allowed.isEmpty()) return null;
		return best(state,allowed,doctrinePriors);
	}
	private StrongpointOption best(StrongpointPolicyState state, List<StrongpointOption> allowed, Map<StrongpointOption,Double> doctrinePriors){
		// A strict greater-than keeps the earlier option on ties, so with an empty table OBSERVE
		// wins whenever it is allowed.
		StrongpointOption best=allowed.get(0); double bestValue=guidedValue(state,best,doctrinePriors); for(int i=1;i<allowed.size();i++){ double candidate=guidedValue(state,allowed.get(i),doctrinePriors); if(candidate>bestValue){best=allowed.get(i);bestValue=candidate;}} return best;
	}
	private double guidedValue(StrongpointPolicyState state, StrongpointOption option, Map<StrongpointOption,Double> doctrinePriors){
		// A prior of 1.0 adds 0.35 to the learned value; it only ranks options and is never
		// stored.
		return value(state,option)+0.35*(doctrinePriors==null?0.0:doctrinePriors.getOrDefault(option,0.0));
	}
	public UpdateResult update(StrongpointPolicyState state, StrongpointOption option, long durationTicks, double episodeReward, StrongpointPolicyState nextState, List<StrongpointOption> validNextOptions, boolean encounterTerminal){
		String key=state.stableKey(); EnumMap<StrongpointOption,Integer> visitRow=visits.computeIfAbsent(key,ignored->new EnumMap<>(StrongpointOption.class)); int count=visitRow.merge(option,1,Integer::sum);
		// Alpha is 1/sqrt(visits) clamped to [0.02, 0.10]: 0.10 through 100 visits, 0.05 at 400,
		// and 0.02 from 2500 on. With 20 ticks per second, 40 ticks gives a discount of 0.97^2,
		// about 0.941. Bootstrap is the best current value among the next options, or 0 on
		// terminal, null or empty input.
		double alpha=clamp(1.0/Math.sqrt(Math.max(1,count)),0.02,0.10); double seconds=Math.max(0.0,durationTicks/20.0); double discount=Math.pow(0.97,seconds); double bootstrap=(!encounterTerminal&&nextState!=null&&validNextOptions!=null)?validNextOptions.stream().mapToDouble(nextOption->value(nextState,nextOption)).max().orElse(0.0):0.0;
		// Example: old 0, reward 1, bootstrap 0.5 and discount 0.941 give a target of about 1.47,
		// which alpha 0.10 turns into about 0.147.
		double clippedReward=clamp(episodeReward,-2.0,2.0); double old=value(state,option); double target=clippedReward+discount*bootstrap; double updated=old+alpha*(target-old); row(key).put(option,updated); completedEpisodes++; trim();
		return new UpdateResult(old,updated,alpha,discount,clippedReward,bootstrap,target,count);
	}
	public double reward(StrongpointTerminationReason reason, long durationTicks, StrongpointOutcomeMetrics start, StrongpointOutcomeMetrics end){
		// Reasons that are neutral truncations or not learnable always score 0.
		if(reason==null||reason.neutralTruncation()||!reason.learnable()) return 0.0; double seconds=Math.max(0.0,durationTicks/20.0);
		// Example: fire stopped, no casualties and 10 seconds give 1 - 0.20 = 0.80. The time
		// penalty stops at 0.30 from 15 seconds on.
		double base=(end.fireStoppedAndThreatDisplaced()?1.0:0.0)-Math.min(2.0,end.attributableCasualties()); if(reason==StrongpointTerminationReason.VALID_TIMEOUT) base-=0.40; base-=Math.min(0.30,0.02*seconds);
		// Shaping weight beta is 1 at 0 episodes, 0.5 at 50 and 0 from 100 on; the end potential
		// is discounted like the bootstrap.
		double beta=Math.max(0.0,1.0-completedEpisodes/100.0); double shaping=beta*(Math.pow(0.97,seconds)*end.potential()-start.potential()); return clamp(base+shaping,-2.0,2.0);
	}
	/**
	 * Reading never creates a row, so unseen states score 0 without affecting eviction.
	 */
	public double value(StrongpointPolicyState state, StrongpointOption option){ return q.getOrDefault(state.stableKey(),new EnumMap<>(StrongpointOption.class)).getOrDefault(option,0.0); }
	public int completedEpisodes(){return completedEpisodes;} public long seed(){return seed;} public int rowCount(){return q.size();}
	/**
	 * Map.copyOf gives an immutable result whose iteration order is unspecified, so the eviction
	 * order is not preserved.
	 */
	public Map<String,Map<StrongpointOption,Double>> snapshotQ(){ Map<String,Map<StrongpointOption,Double>> out=new LinkedHashMap<>(); q.forEach((key,row)->out.put(key,Map.copyOf(row))); return Map.copyOf(out); }
	public Map<String,Map<StrongpointOption,Integer>> snapshotVisits(){ Map<String,Map<StrongpointOption,Integer>> out=new LinkedHashMap<>(); visits.forEach((key,row)->out.put(key,Map.copyOf(row))); return Map.copyOf(out); }
	/**
	 * Restored keys are appended in call order and so set the future eviction order; a visitCount
	 * of 0 or less leaves visits untouched.
	 */
	public void restore(String key, StrongpointOption option, double value, int visitCount){ row(key).put(option,value); if(visitCount>0)visits.computeIfAbsent(key,ignored->new EnumMap<>(StrongpointOption.class)).put(option,visitCount); trim(); }
	public void restoreCompletedEpisodes(int value){completedEpisodes=Math.max(0,value);} public static record UpdateResult(double oldValue,double newValue,double alpha,double discount,double clippedReward,double bootstrap,double target,int visits){}
	public static double epsilon(int completed){return Math.max(0.05, 0.25*Math.exp(-Math.max(0,completed)/50.0));}
	private EnumMap<StrongpointOption,Double> row(String key){return q.computeIfAbsent(key,ignored->new EnumMap<>(StrongpointOption.class));}
	private void trim(){while(q.size()>MAX_STATE_ROWS){String oldest=q.keySet().iterator().next(); q.remove(oldest); visits.remove(oldest);}}
	/**
	 * This fixed order sets the tie-breaking and the indexing of random exploration.
	 */
	private static List<StrongpointOption> preferenceOrder(){return List.of(StrongpointOption.OBSERVE,StrongpointOption.AMBUSH,StrongpointOption.CONTAIN,StrongpointOption.SUPPRESS,StrongpointOption.DISENGAGE);}
	private static double clamp(double value,double min,double max){return Math.max(min,Math.min(max,value));}
	/**
	 * Spreads the bits of the combined seed, so neighbouring keys or episode counts give unrelated
	 * random streams.
	 */
	private static long mix(long z){z=(z^(z>>>33))*0xff51afd7ed558ccdL;z=(z^(z>>>33))*0xc4ceb9fe1a85ec53L;return z^(z>>>33);}
}
