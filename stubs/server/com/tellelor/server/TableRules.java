package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableArea.Seat;
import com.tellelor.server.TableArea.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * A stand-in for the game server's card rules, not the real ones: one hand of one game at one
 * table of the TableArea. A game deals into the table's card lines, takes the commands of the seat
 * whose turn it is, plays the turns of bots and of players who let their time run out, and ends
 * the hand with each seat's grade and earnings. Card ids are 4 * (rank - 1) + suit, rank 1 to 13
 * for A to K, suit 0 to 3 for spades, clubs, diamonds and hearts.
 */
abstract class TableRules {
    /** A state of the table's state machine with the commands it offers, as GET_TABLE_DATA_EX sends it. */
    record State(byte id, String code, Command... commands) {
        boolean offers(String code) {
            for (Command command : commands) {
                if (command.code().equals(code)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** A command button: its position, code, label, whether it carries the selected cards and asks first. */
    record Command(int position, String code, String label, boolean cards, boolean confirm) {
    }

    final TableArea area;
    final Table table;

    TableRules(TableArea area, Table table) {
        this.area = area;
        this.table = table;
    }

    /** Deals the hand into the table's lines and returns the seat that plays first. */
    abstract Seat deal();

    /** The state the first seat starts in. */
    abstract byte firstState();

    /** Runs a command of the seat whose turn it is, in a state that offers it; refuses a wrong one. */
    abstract void play(Seat seat, String code, InboundMessage in) throws Refused;

    /** Plays the turn of a bot, or of a player whose time ran out, in the table's current state. */
    abstract void auto(Seat seat) throws Refused;

    /** A card line of a seat (-1 the centre), created empty. */
    List<Byte> line(int slot, int line) {
        return table.lines.computeIfAbsent(TableArea.key(slot, line), k -> new ArrayList<>());
    }

    List<Byte> hand(Seat seat) {
        return line(seat.id, 0);
    }

    /** Moves the first n cards of the deck into the seat's hand. */
    void give(Seat seat, List<Byte> deck, int n) {
        hand(seat).addAll(deck.subList(0, n));
        deck.subList(0, n).clear();
    }

    /** A shuffled deck of 52 cards. */
    List<Byte> deck() {
        List<Byte> deck = new ArrayList<>();
        for (byte card = 0; card < 52; card++) {
            deck.add(card);
        }
        Collections.shuffle(deck, area.server.random);
        return deck;
    }

    /** The cards a card command carries (Byte n, n x Byte id), each held by the seat once. */
    List<Byte> cards(InboundMessage in, Seat seat) throws Refused {
        List<Byte> cards = new ArrayList<>();
        for (int n = in.readByte(); n > 0; n--) {
            cards.add(in.readByte());
        }
        if (cards.isEmpty()) {
            throw new Refused("Hãy chọn bài");
        }
        if (!hand(seat).containsAll(cards) || new HashSet<>(cards).size() < cards.size()) {
            throw new Refused("Bạn không có những quân bài này");
        }
        return cards;
    }

    static int rank(byte card) {
        return card / 4 + 1;
    }

    static int suit(byte card) {
        return card % 4;
    }

    /**
     * Earnings when each loser pays its units of the stake, as far as its balance goes, and the
     * seat of grade 1 takes it all.
     */
    long[] settle(byte[] grade, int[] units) {
        long[] earned = new long[grade.length];
        int winner = -1;
        long pot = 0;
        for (Seat seat : table.seats) {
            if (!seat.inHand) {
                continue;
            }
            if (grade[seat.id] == 1) {
                winner = seat.id;
            } else {
                earned[seat.id] = -Math.min((long) units[seat.id] * table.stakeAmount(), area.stars(seat.player));
                pot -= earned[seat.id];
            }
        }
        earned[winner] = pot;
        return earned;
    }
}
