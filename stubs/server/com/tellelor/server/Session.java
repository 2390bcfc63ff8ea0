package com.tellelor.server;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * A stand-in for the game server, not the real one: one client's WebSocket connection, with the
 * account it has logged in to. Each binary frame is run through the server's command table and
 * the reply, if any, goes back on the same socket; pushes go out on it too while it is open.
 */
class Session extends WebSocketListener {
    private final GameServer server;
    private WebSocket socket;
    GameServer.Account account;
    /** The place the connection is in, as GET_LAST_PATH gives it: Lobby, or Lobby.zone[.room[.table]]. */
    String path = "Lobby";

    Session(GameServer server) {
        this.server = server;
    }

    GameServer.Account account() throws GameServer.Refused {
        if (account == null) {
            throw new GameServer.Refused("Bạn chưa đăng nhập");
        }
        return account;
    }

    void send(byte[] frame) {
        socket.send(ByteString.of(frame));
    }

    @Override
    public void onOpen(WebSocket socket, Response response) {
        this.socket = socket;
        synchronized (server) {
            server.sessions.add(this);
        }
    }

    @Override
    public void onMessage(WebSocket socket, ByteString bytes) {
        server.dispatch(this, bytes.toByteArray());
    }

    @Override
    public void onClosing(WebSocket socket, int code, String reason) {
        socket.close(1000, null);
        closed();
    }

    @Override
    public void onFailure(WebSocket socket, Throwable t, Response response) {
        closed();
    }

    private void closed() {
        synchronized (server) {
            server.sessions.remove(this);
        }
    }
}
