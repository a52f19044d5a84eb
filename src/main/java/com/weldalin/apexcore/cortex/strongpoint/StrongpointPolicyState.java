/*
 * Groups the discrete buckets that describe a team's situation when a strongpoint option is
 * chosen, and turns them into a string key. Every field is required, and the six-argument
 * constructor fills topology with UNCERTAIN.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public record StrongpointPolicyState(Confidence confidence,TeamHealth teamHealth,
                                     RangedCapability rangedCapability,
                                     SuppressPosition suppressPosition,RecentResult recentResult,
                                     OrderClass orderClass,StrongpointTopology topology){
    public StrongpointPolicyState(Confidence confidence,TeamHealth teamHealth,
                                  RangedCapability rangedCapability,SuppressPosition suppressPosition,
                                  RecentResult recentResult,OrderClass orderClass){
        this(confidence,teamHealth,rangedCapability,suppressPosition,recentResult,orderClass,
                StrongpointTopology.UNCERTAIN);
    }
    public StrongpointPolicyState{
        if(confidence==null||teamHealth==null||rangedCapability==null||suppressPosition==null
                ||recentResult==null||orderClass==null||topology==null)
            throw new IllegalArgumentException("Policy state is complete");
    }
    /**
     * Joins the seven values with '|' in fixed field order, for example
     * HIGH|READY|LIMITED|DIRECT|NONE|AUTONOMOUS followed by the topology, so equal states give
     * equal keys.
     */
    public String stableKey(){return confidence+"|"+teamHealth+"|"+rangedCapability+"|"+suppressPosition+"|"+recentResult+"|"+orderClass+"|"+topology;}
    /**
     * Confidence has no LOW bucket, and OrderClass has only AUTONOMOUS.
     */
    public enum Confidence{MEDIUM,HIGH}public enum TeamHealth{WEAK,READY,STRONG}
    public enum RangedCapability{NONE,READY,LIMITED}public enum SuppressPosition{NONE,DIRECT,ALTERNATE}
    public enum RecentResult{NONE,SUCCESS,FAILED}public enum OrderClass{AUTONOMOUS}
}
