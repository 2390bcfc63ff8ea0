package com.tellelor.dic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * A dictionary read from UTF-8 text: the locale files and the server's .jsp replies. Each line
 * is PATH=value; blank lines and lines starting with # are skipped. In a value, \n stands for a
 * new line, \t for a tab and \\ for a backslash. Numbered siblings (0.url, 1.url) make a list.
 * <p>
 * Values may hold the parameters &lt;%p0&gt; and &lt;%p1&gt; (&lt;%p&gt; for a single one),
 * filled by the getString overloads.
 */
public class Dic extends DicNode {

    public Dic(InputStream in) throws IOException {
        this(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public Dic(Reader reader) throws IOException {
        super("");
        BufferedReader in = new BufferedReader(reader);
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            int eq = line.indexOf('=');
            if (line.trim().isEmpty() || line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            put(line.substring(0, eq).trim(), unescape(line.substring(eq + 1)));
        }
    }

    public String getString(String path, String p0) {
        return getString(path).replace("<%p0>", p0).replace("<%p>", p0);
    }

    public String getString(String path, String p0, String p1) {
        return getString(path).replace("<%p0>", p0).replace("<%p1>", p1);
    }

    private static String unescape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
