package com.tellelor.game.network;

import com.badlogic.gdx.Gdx;
import com.tellelor.game.App;
import com.tellelor.game.JavaExApp;
import com.tellelor.game.callback.ArgCallback;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The client's socket over OkHttp. OkHttp calls the listener on its own threads: open, error and
 * close events are handed to the render thread, frames are queued by processMessage itself.
 * <p>
 * createWebSocket runs inside the super constructor, before this class's field initializers, so
 * the fields below have none.
 */
public class WebSocketClient extends AbstractWebSocketClient {
    private WebSocket webSocket;
    private volatile boolean open;
    private boolean closed;

    public WebSocketClient(String url, ArgCallback<AbstractWebSocketClient> cb) throws Exception {
        super(url, cb);
    }

    @Override
    public void createWebSocket(String url, final ArgCallback<AbstractWebSocketClient> cb) throws Exception {
        Request request = new Request.Builder().url(url).header("User-Agent", App.instance.getUserAgent()).build();
        webSocket = ((JavaExApp) App.instance).client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                open = true;
                Gdx.app.postRunnable(() -> onWebSocketOpen(cb));
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                processMessage(bytes.toByteArray());
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                Gdx.app.log("NW", "WebSocket failure: " + t);
                open = false;
                Gdx.app.postRunnable(() -> onWebSocketError());
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                open = false;
                socket.close(1000, null);
                Gdx.app.postRunnable(() -> onWebSocketClose());
            }
        });
    }

    @Override
    public boolean sendData(byte[] data) {
        return open && webSocket.send(ByteString.of(data));
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    /**
     * Runs cb once, on the first call only: a close reached again from a close event or a timeout
     * does nothing.
     */
    @Override
    public synchronized void closeWebSocket(Runnable cb) {
        if (closed) {
            return;
        }
        closed = true;
        open = false;
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        cb.run();
    }
}
