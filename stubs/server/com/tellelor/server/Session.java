package com.tellelor.server;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A stand-in for the game server, not the real one: one client's WebSocket connection, with the
 * account it has logged in to. Each binary frame is run through the server's command table and
 * the reply, if any, goes back on the same socket.
 */
class Session extends WebSocketListener {
    private final GameServer server;
    GameServer.Account account;

    Session(GameServer server) {
        this.server = server;
    }

    GameServer.Account account() throws GameServer.Refused {
        if (account == null) {
            throw new GameServer.Refused("Bạn chưa đăng nhập");
        }
        return account;
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
        byte[] reply = server.dispatch(this, bytes.toByteArray());
        if (reply != null) {
            socket.send(ByteString.of(reply));
        }
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
    }
}
