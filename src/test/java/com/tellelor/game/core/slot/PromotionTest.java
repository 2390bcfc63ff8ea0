/*
 * Checks Promotion's state against local time, and checks SlotPanel's choice of current promotion:
 * the first in list order that has not expired, even when a later one is already running.
 */
package com.tellelor.game.core.slot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;

class PromotionTest {

    @Test
    void stateFollowsTheServerTimesMovedToTheLocalClock() {
        // The server runs 1000 ms ahead, so server 10000..20000 is local 9000..19000.
        Promotion promotion = new Promotion(new Date(10_000), 1_000, 20_000, 2);
        assertEquals(Promotion.STATE_COMMING, promotion.computeState(8_999));
        // The start is inclusive and the end exclusive, so local 9,000 is running and local 19,000
        // is expired.
        assertEquals(Promotion.STATE_RUNNING, promotion.computeState(9_000));
        assertEquals(Promotion.STATE_RUNNING, promotion.computeState(18_999));
        assertEquals(Promotion.STATE_EXPIRED, promotion.computeState(19_000));
        assertEquals(19_000, promotion.localEndTime);
    }

    @Test
    void theCurrentPromotionIsTheFirstNotExpired() {
        long now = System.currentTimeMillis();
        Promotion expired = new Promotion(new Date(now - 20_000), 0, now - 10_000, 2);
        Promotion coming = new Promotion(new Date(now + 60_000), 0, now + 120_000, 3);
        Promotion running = new Promotion(new Date(now - 60_000), 0, now + 60_000, 4);
        SlotPanel panel = new HolySwordSlotPanel("promotion_test");

        panel.setPromotions(Arrays.asList(expired, coming, running));
        // coming is chosen over running only because it comes first in the list, and choosing it
        // also stores its computed state in lastState.
        assertSame(coming, panel.getCurrentPromotion());
        assertEquals(Promotion.STATE_COMMING, coming.lastState);

        panel.setPromotions(Collections.singletonList(expired));
        // With only expired promotions in the list, there is no current promotion.
        assertNull(panel.getCurrentPromotion());
    }
}
