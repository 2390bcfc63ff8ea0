package com.tellelor.game;

import com.badlogic.gdx.Gdx;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps command codes to the two-byte ids that frames carry, both ways. The file holds one
 * CODE=ID line per command (ids 0 to 32767); blank lines and lines starting with # are skipped.
 * A code the file lacks travels inline in the frame header.
 */
public class CommandTranslator {
    private final Map<String, Integer> idByCode = new HashMap<>();
    private final Map<Integer, String> codeById = new HashMap<>();

    public CommandTranslator(String internalFileName) throws Exception {
        this(Gdx.files.internal(internalFileName).reader("UTF-8"));
    }

    public CommandTranslator(Reader reader) throws IOException {
        try (BufferedReader in = new BufferedReader(reader)) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int eq = line.indexOf('=');
                String code = line.substring(0, eq).trim();
                int id = Integer.parseInt(line.substring(eq + 1).trim());
                if (id < 0 || id > Short.MAX_VALUE) {
                    throw new IOException("Command id out of range: " + line);
                }
                idByCode.put(code, id);
                codeById.put(id, code);
            }
        }
    }

    public Integer getCommandId(String code) {
        return idByCode.get(code);
    }

    public String getCommandCode(int id) {
        return codeById.get(id);
    }
}
