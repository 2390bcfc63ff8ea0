package com.tellelor.game;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A second player beside the desktop client, for the jobs two players share (chat, friends,
 * messages, transfers): logged in to the stand-in server on a socket of its own, it sends frames
 * as the client writes them and keeps every frame it receives, replies and pushes alike.
 */
public final class OtherPlayer implements AutoCloseable {
    private final GameServer server;
    private final WebSocket socket;
    private final BlockingQueue<InboundMessage> received = new LinkedBlockingQueue<>();

    public OtherPlayer(GameServer server, String nickName, String password) throws Exception {
        this.server = server;
        socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://127.0.0.1:" + server.getPort() + "/ws/gameServer").build(), new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket webSocket, ByteString bytes) {
                        received.add(server.read(bytes.toByteArray()));
                    }
                });
        InboundMessage reply = request("LOGIN_EX", m -> {
            m.writeAscii("test");
            m.writeAscii("vi");
            m.writeByte((byte) 0);
            m.writeAscii(nickName);
            m.writeString(password);
            m.writeByte((byte) 1);
            m.writeAscii("");
            m.writeAscii("");
        });
        if (reply.readByte() != 0) {
            throw new IllegalStateException("login refused: " + reply.readString());
        }
    }

    /** Sends a command with the fields the writer adds. */
    public void send(String code, Consumer<OutboundMessage> fields) {
        OutboundMessage message = new OutboundMessage(code);
        fields.accept(message);
        socket.send(ByteString.of(server.frame(message)));
    }

    /** Sends a command and waits for the frame of the same code, its reply (status first). */
    public InboundMessage request(String code, Consumer<OutboundMessage> fields) throws Exception {
        send(code, fields);
        return next(code);
    }

    /** Waits up to 10 s for the next frame of this code, passing over the others. */
    public InboundMessage next(String code) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            InboundMessage message = received.poll(100, TimeUnit.MILLISECONDS);
            if (message != null && message.getCommandCode().equals(code)) {
                return message;
            }
        }
        throw new AssertionError("no " + code + " arrived");
    }

    @Override
    public void close() {
        socket.close(1000, null);
    }
}
