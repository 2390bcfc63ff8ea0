package com.tellelor.util;

import com.tellelor.game.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class StringUtil {
    private StringUtil() {
    }

    /**
     * The amount with its digits grouped, as in 1,234,567 (the separator is the locale's).
     */
    public static String formatMoney(long value) {
        return format(value, "#,##0");
    }

    /**
     * The whole amount, never shortened, for amounts that may pass the billions.
     */
    public static String formatLongMoney(long value) {
        return formatMoney(value);
    }

    /**
     * A short form for bet amounts: 500, 10K, 1.5M, 2B.
     */
    public static String formatShortMoney(long value) {
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        double v = value;
        while (unit < units.length - 1 && Math.abs(v) >= 1000) {
            v /= 1000;
            unit++;
        }
        return format(v, "#.#") + units[unit];
    }

    public static String format(double value, String pattern) {
        return App.instance.formatNumber(value, pattern);
    }

    /**
     * Replaces every occurrence of find, taken literally.
     */
    public static String replaceAll(String src, String find, String replacement) {
        return src.replace(find, replacement);
    }

    public static String nvl(String value, String def) {
        return value == null ? def : value;
    }

    /**
     * def where the value is null or empty.
     */
    public static String nvlEx(String value, String def) {
        return value == null || value.isEmpty() ? def : value;
    }

    /**
     * Text from outside, made safe for a label with colour markup: the tags [..] are removed, an
     * escaped [[ is kept, and null gives "".
     */
    public static String stripUserContent(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '[' && text.startsWith("[[", i)) {
                sb.append("[[");
                i++;
            } else if (c == '[' && text.indexOf(']', i) > 0) {
                i = text.indexOf(']', i);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The parts of s between the separator, taken literally; empty text gives an empty list.
     */
    public static List<String> toStringVector(String s, String separator) {
        return new ArrayList<>(Arrays.asList(toStringArray(s, separator)));
    }

    /**
     * The words of s, split at white space.
     */
    public static List<String> toStringVector(String s) {
        List<String> list = new ArrayList<>();
        for (String word : s.trim().split("\\s+")) {
            if (!word.isEmpty()) {
                list.add(word);
            }
        }
        return list;
    }

    public static String[] toStringArray(String s, String separator) {
        List<String> parts = new ArrayList<>();
        if (s == null || s.isEmpty()) {
            return new String[0];
        }
        int start = 0;
        int at;
        while ((at = s.indexOf(separator, start)) >= 0) {
            parts.add(s.substring(start, at));
            start = at + separator.length();
        }
        parts.add(s.substring(start));
        return parts.toArray(new String[0]);
    }

    public static byte[] hexStringToByteArray(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * mm:ss
     */
    public static String formatDuration(long seconds) {
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * hh:mm:ss
     */
    public static String formatDurationWithHour(long seconds) {
        return String.format("%02d:%s", seconds / 3600, formatDuration(seconds % 3600));
    }
}
