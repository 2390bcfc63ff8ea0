package com.tellelor.game;

/**
 * One promotion from list_promotion.jsp: a bonus rate for one payment method, for amounts between
 * minAmt and maxAmt, from startDate to endDate (milliseconds; every bound included).
 */
public class PromotionRecord {
    public long startDate;
    public long endDate;
    public String method;
    public short rate;
    public long minAmt;
    public long maxAmt;

    public boolean timeInRange(long now) {
        return startDate <= now && now <= endDate;
    }

    /**
     * An empty method applies to every method; otherwise the names must match, case aside.
     */
    public boolean methodAcceptable(String targetMethod) {
        return method == null || method.isEmpty() || method.equalsIgnoreCase(targetMethod);
    }

    public boolean amountInRange(long amt) {
        return minAmt <= amt && amt <= maxAmt;
    }
}
