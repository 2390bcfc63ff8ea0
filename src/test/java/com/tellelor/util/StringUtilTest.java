/*
 * Checks StringUtil's formatting and text helpers. Money is grouped with the default locale's
 * separators or shortened with K, M and B. Durations are shown as minutes and seconds, or with
 * hours as well. Literal split and replace are checked, along with hex decoding and removing the
 * colour markup from user text.
 */
package com.tellelor.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.tellelor.game.App;
import com.tellelor.game.desktop.DesktopLauncher;

import java.text.DecimalFormatSymbols;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StringUtilTest {

    /**
     * App.instance is set once for the whole class and cleared after the last test.
     */
    @BeforeAll
    static void start() {
        App.instance = new DesktopLauncher();
    }

    @AfterAll
    static void stop() {
        App.instance = null;
    }

    @Test
    void moneyIsGroupedOrShortened() {
        // The separators come from the default locale, so the expected strings match whichever
        // locale the JVM runs in.
        char sep = DecimalFormatSymbols.getInstance().getGroupingSeparator();
        assertEquals("0", StringUtil.formatMoney(0));
        assertEquals("1" + sep + "234" + sep + "567", StringUtil.formatMoney(1_234_567));
        assertEquals("-1" + sep + "000", StringUtil.formatMoney(-1000));
        assertEquals("12" + sep + "345" + sep + "678" + sep + "901" + sep + "234", StringUtil.formatLongMoney(12_345_678_901_234L));
        assertEquals("500", StringUtil.formatShortMoney(500));
        assertEquals("10K", StringUtil.formatShortMoney(10_000));
        assertEquals("1" + DecimalFormatSymbols.getInstance().getDecimalSeparator() + "5M", StringUtil.formatShortMoney(1_500_000));
        // Nothing larger than B is used, so 2,000,000,000,000 / 1,000,000,000 shows as 2000B.
        assertEquals("2000B", StringUtil.formatShortMoney(2_000_000_000_000L));
    }

    @Test
    void durations() {
        assertEquals("00:05", StringUtil.formatDuration(5));
        // Minutes are not folded into hours: 75 × 60 + 30 = 4530 seconds gives 75:30.
        assertEquals("75:30", StringUtil.formatDuration(75 * 60 + 30));
        assertEquals("01:15:30", StringUtil.formatDurationWithHour(3600 + 15 * 60 + 30));
    }

    @Test
    void textIsSplitAndReplacedLiterally() {
        // The $ signs are taken literally in both the pattern and the replacement.
        assertEquals("1 $ 2", StringUtil.replaceAll("1 $VALUE$ 2", "$VALUE$", "$"));
        // The empty piece between the two separators in "||||" is kept, and the "." is not treated
        // as special.
        assertEquals(Arrays.asList("a", "", "b.c"), StringUtil.toStringVector("a||||b.c", "||"));
        assertEquals(0, StringUtil.toStringVector("", "||").size());
        // The one-argument form splits on runs of whitespace and drops the blanks at either end.
        assertEquals(Arrays.asList("showRibbonMessage", "hi"), StringUtil.toStringVector("  showRibbonMessage   hi "));
        assertArrayEquals(new String[] {"Lobby", "tienlen", "1"}, StringUtil.toStringArray("Lobby.tienlen.1", "."));
        // Every two hex digits give one byte, in either case: "0c" gives 0x0c and "FF" gives 0xff.
        assertArrayEquals(new byte[] {0x0c, (byte) 0xff}, StringUtil.hexStringToByteArray("0cFF"));
    }

    @Test
    void userMarkupIsStripped() {
        assertEquals("", StringUtil.stripUserContent(null));
        // The [RED] and [] tags are removed, but the escaped "[[" stays as written.
        assertEquals("red text [[escaped] end", StringUtil.stripUserContent("[RED]red text[] [[escaped] end"));
    }
}
