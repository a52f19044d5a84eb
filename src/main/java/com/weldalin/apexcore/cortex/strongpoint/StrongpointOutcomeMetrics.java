/*
 * Holds outcome measurements for a strongpoint engagement and folds them into a single potential
 * score between 0 and 1. The compact constructor floors counts and strengths at zero and clamps
 * the two advantage ratios to 0..1, so potential can rely on non-negative inputs.
 */
package com.weldalin.apexcore.cortex.strongpoint;

public record StrongpointOutcomeMetrics(int incomingAtStart,int incomingLast100,
                                        int validSuppressionAnchors,double startingHealthyStrength,
                                        double currentHealthyStrength,int attributableCasualties,
                                        boolean fireStoppedAndThreatDisplaced,double firstHitAdvantage,
                                        double enemyDisplacement,int deniedExits,int successfulEscapes,
                                        int earlyDetection,double teamDamage,int failedRoutes,
                                        int exposedWaitTicks,int productiveDwellTicks,
                                        boolean strongpointNeutralized){
    /**
     * Short form for callers that have only the core measures: the tactical fields default to
     * zero, and strongpointNeutralized copies fireStoppedAndThreatDisplaced.
     */
    public StrongpointOutcomeMetrics(int incomingAtStart,int incomingLast100,
                                     int validSuppressionAnchors,double startingHealthyStrength,
                                     double currentHealthyStrength,int attributableCasualties,
                                     boolean fireStoppedAndThreatDisplaced){
        this(incomingAtStart,incomingLast100,validSuppressionAnchors,startingHealthyStrength,
                currentHealthyStrength,attributableCasualties,fireStoppedAndThreatDisplaced,
                0.0,0.0,0,0,0,0.0,0,0,0,fireStoppedAndThreatDisplaced);
    }
    public StrongpointOutcomeMetrics{
        incomingAtStart=Math.max(0,incomingAtStart);
        incomingLast100=Math.max(0,incomingLast100);
        validSuppressionAnchors=Math.max(0,validSuppressionAnchors);
        startingHealthyStrength=Math.max(0,startingHealthyStrength);
        currentHealthyStrength=Math.max(0,currentHealthyStrength);
        attributableCasualties=Math.max(0,attributableCasualties);
        firstHitAdvantage=clamp(firstHitAdvantage);enemyDisplacement=clamp(enemyDisplacement);
        deniedExits=Math.max(0,deniedExits);successfulEscapes=Math.max(0,successfulEscapes);
        earlyDetection=Math.max(0,earlyDetection);teamDamage=Math.max(0,teamDamage);
        failedRoutes=Math.max(0,failedRoutes);exposedWaitTicks=Math.max(0,exposedWaitTicks);
        productiveDwellTicks=Math.max(0,productiveDwellTicks);
    }
    /**
     * Weighted sum of 0.5 for fire reduction, 0.3 for anchor coverage and 0.2 for strength
     * retention, plus a tactical bonus of up to 0.4, with the total clamped to 1. For example, 10
     * incoming at start and 4 in the last window, one anchor, strength 8 of 10 and no tactical
     * bonus give 0.5*0.6+0.3*0.5+0.2*0.8 = 0.61.
     */
    public double potential(){
        // Math.max(1,...) guards against a zero start: 0 incoming at start and 3 now gives 3,
        // which clamps to 1, so fire is 0.
        double fire=1.0-clamp(incomingLast100/(double)Math.max(1,incomingAtStart));
        // Coverage saturates at two anchors, just as denied exits saturate at two below.
        double coverage=Math.min(1.0,validSuppressionAnchors/2.0);
        double retention=clamp(currentHealthyStrength/Math.max(1.0,startingHealthyStrength));
        double tactical=.1*firstHitAdvantage+.1*enemyDisplacement+.1*Math.min(1,deniedExits/2.0)
                +.1*(strongpointNeutralized?1:0);
        return clamp(.5*fire+.3*coverage+.2*retention+tactical);
    }
    private static double clamp(double v){return Math.max(0,Math.min(1,v));}
}
