package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * For the job tests: what a game or another area's command does to the stand-in's state, and the
 * requests the client makes of a command that another area serves.
 */
public final class Backstage {
    private Backstage() {
    }

    /** Breaks a game's jar for the player, as a jackpot does. */
    public static void breakJar(GameServer server, String game, int bet, String nickName) {
        synchronized (server) {
            server.pots.breakJar(game, bet, server.account(nickName));
        }
    }

    /** Adds to the player's score in a game, as the matches it ends there do. */
    public static void addScore(GameServer server, String nickName, String gameId, long points) {
        synchronized (server) {
            server.profile.records.computeIfAbsent(server.account(nickName), a -> new HashMap<>())
                    .computeIfAbsent(gameId, g -> new ProfileArea.GameRecord()).score += points;
        }
    }

    /** Puts the player's connections in a place, as entering it does. */
    public static void enter(GameServer server, String nickName, String path) {
        synchronized (server) {
            server.sessions.stream().filter(s -> s.account == server.account(nickName)).forEach(s -> s.path = path);
        }
    }

    /** From now on the requests of this code land here, each refused as not served. */
    public static BlockingQueue<InboundMessage> requests(GameServer server, String code) {
        BlockingQueue<InboundMessage> requests = new LinkedBlockingQueue<>();
        synchronized (server) {
            server.commands.put(code, (session, in) -> {
                requests.add(in);
                throw new GameServer.Refused("");
            });
        }
        return requests;
    }
}
