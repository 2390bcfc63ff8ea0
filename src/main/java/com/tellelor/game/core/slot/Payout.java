package com.tellelor.game.core.slot;

import java.util.Map;

/**
 * One winning combination: how many of each symbol type it needs, and its multiplier. A rate of 0
 * marks the combination that breaks the jar.
 */
public class Payout {
    public Map<Byte, Byte> countByType;
    public float rate;

    public Payout(Map<Byte, Byte> countByType, float rate) {
        this.countByType = countByType;
        this.rate = rate;
    }
}
