package com.tellelor.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class StringEscapeUtil {
    private StringEscapeUtil() {
    }

    /**
     * Escapes a value for a URL's query, as UTF-8.
     */
    public static String escapeUrl(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
