package com.tellelor.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.tellelor.game.App;
import com.tellelor.game.callback.ArgCallback;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Remote files (avatars, images) kept in a local cache folder for a week.
 */
public final class RemoteContentUtil {
    private static final long MAX_AGE = 7L * 24 * 3600 * 1000;

    private RemoteContentUtil() {
    }

    /**
     * Calls cb with the file's bytes, from the cache while it is fresh, else downloaded and
     * cached; null when the download fails.
     */
    public static void getContent(String url, final ArgCallback<byte[]> cb) throws Exception {
        final FileHandle file = cacheFolder().child(digest(url));
        if (file.exists() && System.currentTimeMillis() - file.lastModified() < MAX_AGE) {
            cb.call(file.readBytes());
            return;
        }
        App.instance.loadUrlToByteArray(url, new ArgCallback<byte[]>() {
            @Override
            public void call(byte[] data) throws Exception {
                if (data != null) {
                    file.writeBytes(data, false);
                }
                cb.call(data);
            }
        });
    }

    /**
     * Deletes the cached files older than a week.
     */
    public static void removeOldContent() throws Exception {
        for (FileHandle file : cacheFolder().list()) {
            if (System.currentTimeMillis() - file.lastModified() >= MAX_AGE) {
                file.delete();
            }
        }
    }

    private static FileHandle cacheFolder() {
        return Gdx.files.local("cache");
    }

    private static String digest(String url) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
