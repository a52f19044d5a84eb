package com.weldalin.apexcore.cortex.player;

/** Demonstration count of one (state hash, action), plain and weighted by episode outcome. */
public class DemoStat {
    private int count;
    private double weightedCount;

    DemoStat(int count, double weightedCount) {
        this.count = count;
        this.weightedCount = weightedCount;
    }

    synchronized void add(double weight) {
        count++;
        weightedCount += weight;
    }

    synchronized int count() {
        return count;
    }

    public synchronized double getWeightedCount() {
        return weightedCount;
    }
}
