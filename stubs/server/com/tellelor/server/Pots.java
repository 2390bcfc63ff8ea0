package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game server, not the real one: the games' pots (jars) in stars, one per
 * game and bet per line, and the log of the jars that broke. The games that spin add a share of
 * each stake here and break a jar on a jackpot; the lobby and the reward-jar panel read them.
 */
class Pots {
    /** The games with a pot, by the key the client reads; the lower-case key is the game's code. */
    static final String[] GAMES = {"MINI_POKER", "HOLY_SWORD", "EXPLORING_EGYPT", "ALADDIN", "THUNDER_TRANSMISSION", "LAN_WAI_FONG"};
    static final int[] BETS = {100, 1000, 10000};

    /** One jar that broke: the game's key, the bet, the winner and what it paid. */
    record Break(String game, int bet, String fullName, long amount, long time) {
    }

    /** Newest first. */
    final List<Break> breaks = new ArrayList<>();
    private final Map<String, Long> amounts = new HashMap<>();

    Pots(GameServer server) {
        for (String game : GAMES) {
            for (int bet : BETS) {
                amounts.put(game + bet, seed(bet));
            }
        }
        server.commands.put("GET_AVAILABLE_POT", this::availablePot);
        server.commands.put("GET_LATEST_EXPLOSIVE_PLAYERS", this::latestExplosivePlayers);
    }

    /** What a jar holds when it starts again: a thousand bets. */
    static long seed(int bet) {
        return bet * 1000L;
    }

    long amount(String game, int bet) {
        return amounts.getOrDefault(game + bet, 0L);
    }

    void add(String game, int bet, long amount) {
        amounts.merge(game + bet, amount, Long::sum);
    }

    /** Empties the jar for the winner, logs it and starts it again from its seed; returns what it held. */
    long breakJar(String game, int bet, GameServer.Account winner) {
        long amount = amount(game, bet);
        amounts.put(game + bet, seed(bet));
        breaks.add(0, new Break(game, bet, winner.fullName, amount, System.currentTimeMillis()));
        return amount;
    }

    /** In: Byte currency. Out: Byte games, then per game Ascii key, Byte n, n x (Int bet, Long pot). */
    private OutboundMessage availablePot(Session session, InboundMessage in) {
        OutboundMessage out = GameServer.ok("GET_AVAILABLE_POT");
        out.writeByte((byte) GAMES.length);
        for (String game : GAMES) {
            out.writeAscii(game);
            out.writeByte((byte) BETS.length);
            for (int bet : BETS) {
                out.writeInt(bet);
                out.writeLong(amount(game, bet));
            }
        }
        return out;
    }

    /** In: nothing. Out: Byte n, then per game whose jar broke, the latest: Ascii code, String fullName, Long amount. */
    private OutboundMessage latestExplosivePlayers(Session session, InboundMessage in) {
        List<Break> latest = new ArrayList<>();
        for (Break jar : breaks) {
            if (latest.stream().noneMatch(b -> b.game().equals(jar.game()))) {
                latest.add(jar);
            }
        }
        OutboundMessage out = GameServer.ok("GET_LATEST_EXPLOSIVE_PLAYERS");
        out.writeByte((byte) latest.size());
        for (Break jar : latest) {
            out.writeAscii(jar.game().toLowerCase());
            out.writeString(jar.fullName());
            out.writeLong(jar.amount());
        }
        return out;
    }
}
