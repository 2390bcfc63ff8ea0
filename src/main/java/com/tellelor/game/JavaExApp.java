/*
 * Supplies App's platform hooks on top of libGDX, OkHttp and the JDK: HTTP loading, crash
 * reporting, screen sharing, avatar upload and resizing, and date and number formatting. create()
 * must run first, because it builds the OkHttp client that the loading methods use, sets up the
 * texture cache and reads the build number before the base class starts. dispose() shuts the
 * client's dispatcher pool down after the base class is disposed. HTTP results come back through
 * ArgCallback, with null standing for any kind of failure. Screen sharing and avatar upload chain
 * their asynchronous steps through callbacks.
 */
package com.tellelor.game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.ScreenUtils;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.network.AbstractWebSocketClient;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.network.WebSocketClient;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.TextureCacheImpl;
import com.tellelor.util.Crypto;
import com.tellelor.util.CryptoImpl;
import com.tellelor.util.RemoteContentUtil;
import com.tellelor.util.StreamUtil;
import com.tellelor.util.StringEscapeUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class JavaExApp extends App {
    /**
     * Set in create(); the loading methods dereference it, so they need create() to have run.
     */
    public OkHttpClient client;

    @Override
    public AbstractWebSocketClient createWebSocketClient(ArgCallback<AbstractWebSocketClient> onConnected) throws Exception {
        return new WebSocketClient(this.getServerURL(), onConnected);
    }

    @Override
    public void loadUrl(String url, final ArgCallback<String> callback) {
        // Decodes the body as UTF-8; a null body from a failed request or a non-2xx status is
        // passed on as null rather than decoded.
        loadUrlToByteArray(url, new ArgCallback<byte[]>() {
            @Override
            public void call(byte[] value) throws Exception {
                // A null callback makes the request fire-and-forget, which is how
                // logExceptionToServer uses it.
                if (callback != null)
                    callback.call(value == null ? null : new String(value, "utf8"));
            }
        });
    }
    @Override
    public void loadUrlToByteArray(String url, final ArgCallback<byte[]> callback) {
        Request request = new Request.Builder().url(url).build();
        // enqueue is asynchronous, so `callback` runs on an OkHttp dispatcher thread, not the rendering
        // thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    try {
                        callback.call(null);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (callback != null) {
                    try {
                        // A non-2xx status also maps to null, so callers cannot tell it apart from
                        // a network failure.
                        if (!response.isSuccessful())
                            callback.call(null);
                        else {
                            ResponseBody responseBody = response.body();
                            byte[] value = null;
                            // bytes() reads the whole body into memory, and the body is closed
                            // before the callback sees the array.
                            if (responseBody != null)
                                value = responseBody.bytes();
                            if (responseBody != null)
                                responseBody.close();
                            callback.call(value);
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Closed on every path, a failed status or no callback too, so the connection goes
                // back to the pool.
                response.close();
            }
        });
    }

    @Override
    public String normalize(String value) {
        // NFC composes combining sequences, e.g. "e" followed by U+0301 becomes the single
        // character U+00E9, so strings that look equal also compare equal.
        return Normalizer.normalize(value, Normalizer.Form.NFC);
    }

    @Override
    public void shareScreen() {
        // Without an authenticator there is nowhere to send the image, so nothing is captured.
        if (instance.getFacebookAuthenticator() == null)
            return;
        schedule(new Runnable() {
            public void run() {
                // Reads the whole back buffer; the final true flips the rows, which is why the PNG
                // writer below is told not to flip again.
                byte[] bytes = ScreenUtils.getFrameBufferPixels(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), true);
                Pixmap pixmap = new Pixmap(Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight(), Pixmap.Format.RGBA8888);
                // Both sides hold RGBA8888 data at 4 bytes per pixel, so the byte count matches
                // the pixmap buffer.
                BufferUtils.copy(bytes, 0, pixmap.getPixels(), bytes.length);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try {
                    // For example, a 1280x720 screen gives an initial buffer of 1,382,400 bytes.
                    int bufferSize = (int) (pixmap.getWidth() * pixmap.getHeight() * 1.5f);
                    PixmapIO.PNG png = new PixmapIO.PNG(bufferSize); // Guess at deflated size.
                    try {
                        png.setFlipY(false);
                        png.write(baos, pixmap);
                    } finally {
                        png.dispose();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    StreamUtil.safeClose(baos);
                }
                pixmap.dispose();
                instance.getFacebookAuthenticator().shareScreenShot(baos.toByteArray());
            }
        }, 1.0f);
    }

    @Override
    public void logExceptionToServer(Throwable ex) {
        // Builds a plain-text report with the time, build, platform, nickname and place when
        // known, and then the stack trace.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println("Time: " + new Date());
        pw.println("Build: " + buildNumber);
        pw.println("Platform: " + instance.getPlatform());
        CPlayer cPlayer = instance.cPlayer;
        if (cPlayer != null)
            pw.println("NickName: " + cPlayer.getNickName());
        Place place = UI.currentPlace;
        if (place != null)
            pw.println("Place: " + place.getPathAsString(0));
        ex.printStackTrace(pw);
        // The whole report is URL-escaped into the single query parameter result and sent as a
        // GET; the null callback means the reply is ignored.
        String url = getCrashReportURL() + "?result=" + StringEscapeUtil.escapeUrl(sw.toString());
        // loadUrl only enqueues, so this catches synchronous errors such as a URL that
        // Request.Builder rejects.
        try {
            instance.loadUrl(url, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCrashReportURL() {
        return "http://crash.example/crash_report.jsp";
    }

    @Override
    public void submit(Runnable runnable) {
        // Each runnable gets its own new, unpooled thread.
        new Thread(runnable).start();
    }

    @Override
    public void uploadAvatar(boolean capture, final com.tellelor.game.callback.Callback cb) {
        CPlayer cPlayer = App.getCPlayer();
        // Players with fewer than 250 chips get an alert, and no dialog is shown.
        if (cPlayer.getChipBalance() < 250) {
            UI.alert(App.getString("CHANGE_AVATAR.BALANCE_NOT_ENOUGH"), 0);
            return;
        }
        String message = App.getString("CHANGE_AVATAR.CONFIRM_UPLOAD");
        // Flow: confirm, then gallery chooser, then resize to 96 pixels, then a BUY_AVATAR
        // message; the server reply sets the avatar and then runs cb.
        UI.confirm(message, "YES", "NO", new com.tellelor.game.callback.Callback() {
            @Override
            public void call() {
                GalleryChooser.Callback callback = new GalleryChooser.Callback() {
                    @Override
                    public void call(final byte[] bytes) {
                        // Null from the chooser ends the flow without sending anything.
                        if (bytes == null)
                            return;
                        byte[] data = fitImageData(bytes, 96);
                        try {
                            OutboundMessage outboundMessage = new OutboundMessage("BUY_AVATAR");
                            outboundMessage.writeShort((short) -1);
                            outboundMessage.write(data);
                            App.send(outboundMessage, new ResponseProcessor() {
                                @Override
                                public void process(InboundMessage inboundMessage) throws Exception {
                                    // The reply carries the new avatar as an ASCII string that
                                    // replaces the player's current one; cb runs only after this
                                    // reply.
                                    App.getCPlayer().setAvatar(inboundMessage.readAscii());
                                    if (cb != null)
                                        cb.call();
                                }
                            }, true, true);
                        } catch (Exception e) {
                            App.handleException(e);
                        }
                    }
                };
                String title = App.getString("CHANGE_AVATAR.UPLOAD_TITLE");
                App.instance.getGalleryChooser().showChooserDialog(title, capture, callback);
            }
        });
    }

    /**
     * Returns imgData unchanged when both sides fit within maxSize. Otherwise it scales the image
     * so the shorter side equals maxSize, center-crops it to a maxSize square and returns that as
     * PNG. For example, 200x100 with maxSize 96 gives scaledWidth 200*96/100=192 and scaledHeight
     * 96, drawn at x=(96-192)/2=-48, so 48 pixels are cut from each side. If encoding throws, the
     * original bytes are returned.
     */
    static public byte[] fitImageData(byte[] imgData, int maxSize) {
        Pixmap image = new Pixmap(imgData, 0, imgData.length);
        if (image.getWidth() > maxSize || image.getHeight() > maxSize) {
            // Scale the shorter side to maxSize (keeping aspect) and center-crop into a maxSize x maxSize image.
            int scaledWidth, scaledHeight;
            if (image.getWidth() < image.getHeight()) {
                scaledWidth = maxSize;
                scaledHeight = image.getHeight() * maxSize / image.getWidth();
            } else {
                scaledWidth = image.getWidth() * maxSize / image.getHeight();
                scaledHeight = maxSize;
            }
            Pixmap newImage = new Pixmap(maxSize, maxSize, Pixmap.Format.RGBA8888);
            newImage.drawPixmap(image, 0, 0, image.getWidth(), image.getHeight(), (maxSize - scaledWidth) / 2, (maxSize - scaledHeight) / 2,
                    scaledWidth, scaledHeight);
            image.dispose();
            image = newImage;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                // For the 96-pixel avatar this is 96*96*1.5 = 13,824 bytes.
                int bufferSize = (int) (image.getWidth() * image.getHeight() * 1.5f);
                PixmapIO.PNG png = new PixmapIO.PNG(bufferSize); // Guess at deflated size.
                try {
                    png.setFlipY(false);
                    png.write(baos, image);
                } finally {
                    png.dispose();
                }
                // Closing a ByteArrayOutputStream does not affect its contents, so toByteArray
                // still returns everything written.
                StreamUtil.safeClose(baos);
                imgData = baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Disposes the original when no resize happened, or else the new square; the original was
        // already disposed above.
        image.dispose();
        return imgData;
    }

    @Override
    public void create() {
        // Requests that exceed these timeouts end in onFailure, so callers receive null.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .build();
        tc = new TextureCacheImpl();
        // A missing or unreadable file only prints the error; buildNumber keeps its previous value
        // and startup continues.
        try (InputStream is = Gdx.files.internal("version.properties").read()) {
            Properties prop = new Properties();
            prop.load(is);
            buildNumber = prop.getProperty("buildNumber");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The client and buildNumber are set before this call, so they are ready for anything the
        // base create() does.
        super.create();
        try {
            // Errors while removing old remote content are printed and do not stop startup.
            RemoteContentUtil.removeOldContent();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        super.dispose();
        // shutdown lets queued calls finish but accepts no new ones, so late callbacks can still
        // run after the base class is disposed.
        client.dispatcher().executorService().shutdown();
    }

    /**
     * A single instance is shared by every getCrypto caller.
     */
    private Crypto crypto = new CryptoImpl();

    @Override
    public Crypto getCrypto() {
        return crypto;
    }

    @Override
    public String formatDate(Date date, String pattern) {
        if (date == null)
            return null;
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps month and day names English whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(date);
    }

    @Override
    public Date parseDate(String text, String pattern) {
        if (text == null)
            return null;
        // Unparseable text yields null, and parse(String) may stop before the end of text without
        // failing.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        try {
            return sdf.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    @Override
    public String formatNumber(double number, String pattern) {
        // Separators follow the default locale, unlike the dates above: "#,##0.00" formats 1234.5
        // as "1,234.50" in a US locale and as "1.234,50" in a German one.
        DecimalFormat df = new DecimalFormat(pattern);
        return df.format(number);
    }

    @Override
    public void createPixmap(byte[] bytes, ArgCallback<Pixmap> callback) {
        try {
            // Decoding happens on the calling thread. If decoding fails, the error is printed and
            // `callback` is never called.
            callback.call(new Pixmap(bytes, 0, bytes.length));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
