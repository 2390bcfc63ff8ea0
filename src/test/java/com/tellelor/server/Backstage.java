package com.tellelor.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * For the job tests: what a game or another area's command does to the stand-in's state.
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

    /** Ends a hand of that id for the player in a game, as a table does. */
    public static void endHand(GameServer server, String nickName, String gameId, long earned, long hand) {
        synchronized (server) {
            server.profile.record(server.account(nickName), gameId, earned, hand);
        }
    }

    /** Makes an HTTP page answer that much later, as a busy server does. */
    public static void slowPage(GameServer server, String path, long millis) {
        synchronized (server) {
            GameServer.Page page = server.pages.get(path);
            server.pages.put(path, request -> page.serve(request).setHeadersDelay(millis, TimeUnit.MILLISECONDS));
        }
    }

    /** Gives the player a scratch card bought at that time, as withdrawing stars does. */
    public static void addCard(GameServer server, String nickName, long time) {
        synchronized (server) {
            MarketArea.Card card = new MarketArea.Card(server.account(nickName), MarketArea.CARD_TYPES.get(0), 10_000, "1234", "5678", time);
            server.market.bought.computeIfAbsent(card.owner(), a -> new ArrayList<>()).add(card);
        }
    }

    /** Puts the player's connections in a place, as entering it does. */
    public static void enter(GameServer server, String nickName, String path) {
        synchronized (server) {
            server.sessions.stream().filter(s -> s.account == server.account(nickName)).forEach(s -> s.path = path);
        }
    }
}
