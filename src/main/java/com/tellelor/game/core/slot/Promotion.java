package com.tellelor.game.core.slot;

import java.util.Date;

/**
 * A period in which wins are multiplied by rate. Start and end come in server time; serverOffset
 * (server clock minus local clock) turns them into local time.
 */
public class Promotion {
    public static final int STATE_COMMING = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_EXPIRED = 2;

    public Date startTime;
    public long localEndTime;
    public int rate;
    public int lastState;
    private final long localStartTime;

    public Promotion(Date startTime, long serverOffset, long endTime, int rate) {
        this.startTime = startTime;
        this.localStartTime = startTime.getTime() - serverOffset;
        this.localEndTime = endTime - serverOffset;
        this.rate = rate;
    }

    public int computeState(long localNow) {
        if (localNow < localStartTime) {
            return STATE_COMMING;
        }
        return localNow < localEndTime ? STATE_RUNNING : STATE_EXPIRED;
    }
}
