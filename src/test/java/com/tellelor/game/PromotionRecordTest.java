/*
 * Checks PromotionRecord's range and method matching, then CPlayer.getPromotionRate, which takes
 * the player's records that are current, of the method and, where an amount is given, of that
 * amount, and returns the highest rate or 0.
 */
package com.tellelor.game;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PromotionRecordTest {

    private static PromotionRecord record(long start, long end, String method, int rate, long min, long max) {
        PromotionRecord r = new PromotionRecord();
        r.startDate = start;
        r.endDate = end;
        r.method = method;
        r.rate = (short) rate;
        r.minAmt = min;
        r.maxAmt = max;
        return r;
    }

    @Test
    void timeAndAmountRangesIncludeBothBounds() {
        PromotionRecord r = record(100, 200, "sc", 5, 10, 20);
        assertFalse(r.timeInRange(99));
        assertTrue(r.timeInRange(100));
        assertTrue(r.timeInRange(200));
        assertFalse(r.timeInRange(201));
        assertFalse(r.amountInRange(9));
        assertTrue(r.amountInRange(10));
        assertTrue(r.amountInRange(20));
        assertFalse(r.amountInRange(21));
    }

    @Test
    void methodMatchesCaseAsideAndAnEmptyMethodMatchesEvery() {
        assertTrue(record(0, 0, "SC", 5, 0, 0).methodAcceptable("sc"));
        assertFalse(record(0, 0, "bank", 5, 0, 0).methodAcceptable("sc"));
        // A record with an empty method accepts any payment method.
        assertTrue(record(0, 0, "", 5, 0, 0).methodAcceptable("sc"));
    }

    @Test
    void playerRateIsTheHighestOfTheRecordsThatApply() {
        long now = System.currentTimeMillis();
        CPlayer player = new CPlayer();
        player.promotionRecords.add(record(now - 60_000, now + 60_000, "sc", 10, 0, 50_000));
        player.promotionRecords.add(record(now - 60_000, now + 60_000, "sc", 20, 50_001, 1_000_000));
        player.promotionRecords.add(record(now - 60_000, now + 60_000, "bank", 50, 0, 1_000_000));
        // This record starts a minute from now, so its rate of 90 never counts though it is the
        // highest.
        player.promotionRecords.add(record(now + 60_000, now + 120_000, "sc", 90, 0, 1_000_000));

        // 20,000 falls only in the first sc record's 0..50,000, giving 10; the bank record's 50 is
        // another method.
        assertEquals(10, player.getPromotionRate("sc", 20_000));
        assertEquals(20, player.getPromotionRate("sc", 100_000));
        // Without an amount every current record of the method counts.
        assertEquals(20, player.getPromotionRate("sc"));
        // No record has the method momo, so the rate is 0.
        assertEquals(0, player.getPromotionRate("momo", 20_000));
    }
}
