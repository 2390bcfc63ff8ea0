package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Refused;
import com.tellelor.server.TableArea.Seat;
import com.tellelor.server.TableArea.Table;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game server's phom, not the real one: 9 cards each and 10 for the first
 * player, the rest a face-down pile. A turn takes the top of the pile or eats the card the player
 * before discarded (when it makes a band with two cards in hand), then discards one. After four
 * discards each, every player in turn lays bands (three or more of a rank, or three or more in a
 * row of one suit), then may add cards to another player's bands. The fewest points left in hand
 * (A = 1 to K = 13) wins; the second pays one stake, the third two, the fourth three. Seat lines:
 * 0 hand, 1 laid bands, 3 discards; centre line 0 the pile.
 */
final class PhomRules extends TableRules {
    static final byte TAKE = 4, REMOVE = 5, DROP = 6, SEND = 7;
    static final State[] STATES = {
            new State(TAKE, "take", new Command(1, "TAKE", "Bốc", false, false),
                    new Command(2, "EAT", "Ăn", false, false)),
            new State(REMOVE, "remove", new Command(1, "REMOVE", "Đánh", true, false)),
            new State(DROP, "drop", new Command(1, "DROP_BAND", "Hạ phỏm", true, false),
                    new Command(2, "DROP_AVAILABLE_BAND", "Hạ phỏm có sẵn", false, false)),
            new State(SEND, "send", new Command(1, "SEND_CARD", "Gửi bài", true, false),
                    new Command(2, "IGNORE", "Bỏ qua", false, false))};
    static final String HELP = "Phỏm\n"
            + "Mỗi người nhận 9 lá, người đi đầu 10 lá; phần còn lại úp giữa bàn.\n"
            + "Đến lượt, bốc một lá trên nọc hoặc ăn lá người trước vừa đánh nếu lá đó cùng hai lá trên tay thành phỏm, "
            + "rồi đánh ra một lá.\n"
            + "Phỏm là ba lá trở lên cùng số, hoặc ba lá trở lên liên tiếp cùng chất.\n"
            + "Sau bốn lượt đánh, lần lượt từng người hạ phỏm rồi có thể gửi bài vào phỏm của người khác.\n"
            + "Ai ít điểm nhất trên tay thắng (A = 1 ... K = 13); nhì trả một mức cược, ba trả hai, bét trả ba.";

    private Seat first;
    private final Map<Seat, Integer> discards = new HashMap<>();
    private final Map<Seat, List<List<Byte>>> bands = new HashMap<>();
    /** The card that may be eaten, and who discarded it. */
    private Byte lastCard;
    private Seat lastSeat;

    PhomRules(TableArea area, Table table) {
        super(area, table);
    }

    @Override
    Seat deal() {
        List<Byte> deck = deck();
        for (Seat seat : table.seats) {
            if (seat.inHand) {
                first = first == null ? seat : first;
                give(seat, deck, seat == first ? 10 : 9);
                hand(seat).sort(null);
                bands.put(seat, new ArrayList<>());
            }
        }
        line(-1, 0).addAll(deck);
        return first;
    }

    @Override
    byte firstState() {
        return REMOVE;
    }

    @Override
    void play(Seat seat, String code, InboundMessage in) throws Refused {
        switch (code) {
            case "TAKE" -> {
                List<Byte> pile = line(-1, 0);
                hand(seat).add(pile.remove(pile.size() - 1));
                area.board(table, TableArea.key(-1, 0), TableArea.key(seat.id, 0));
                area.enter(table, seat, REMOVE);
            }
            case "EAT" -> {
                if (lastCard == null || !makesBand(hand(seat), lastCard)) {
                    throw new Refused("Không ăn được lá này");
                }
                line(lastSeat.id, 3).remove(lastCard);
                hand(seat).add(lastCard);
                area.board(table, TableArea.key(lastSeat.id, 3), TableArea.key(seat.id, 0));
                highlight(lastCard, 0);
                lastCard = null;
                area.enter(table, seat, REMOVE);
            }
            case "REMOVE" -> discard(seat, cards(in, seat));
            case "DROP_BAND" -> {
                List<Byte> band = cards(in, seat);
                if (!isBand(band)) {
                    throw new Refused("Các lá này không thành phỏm");
                }
                lay(seat, band);
                area.enter(table, seat, SEND);
            }
            case "DROP_AVAILABLE_BAND" -> {
                for (List<Byte> band : findBands(hand(seat))) {
                    lay(seat, band);
                }
                area.enter(table, seat, SEND);
            }
            case "SEND_CARD" -> send(seat, cards(in, seat));
            default -> finish(seat);
        }
    }

    @Override
    void auto(Seat seat) throws Refused {
        switch (table.state) {
            case TAKE -> {
                if (lastCard != null && makesBand(hand(seat), lastCard)) {
                    play(seat, "EAT", null);
                } else {
                    play(seat, "TAKE", null);
                }
            }
            case REMOVE -> {
                // The highest card outside the bands the hand could lay.
                List<Byte> spare = new ArrayList<>(hand(seat));
                for (List<Byte> band : findBands(hand(seat))) {
                    spare.removeAll(band);
                }
                if (spare.isEmpty()) {
                    spare = hand(seat);
                }
                byte card = spare.get(0);
                for (byte c : spare) {
                    card = rank(c) > rank(card) ? c : card;
                }
                discard(seat, new ArrayList<>(List.of(card)));
            }
            case DROP -> play(seat, "DROP_AVAILABLE_BAND", null);
            default -> finish(seat);
        }
    }

    private void discard(Seat seat, List<Byte> cards) throws Refused {
        if (cards.size() != 1) {
            throw new Refused("Hãy chọn một lá để đánh");
        }
        byte card = cards.get(0);
        hand(seat).remove((Byte) card);
        line(seat.id, 3).add(card);
        area.board(table, TableArea.key(seat.id, 0), TableArea.key(seat.id, 3));
        if (lastCard != null) {
            highlight(lastCard, 0);
        }
        lastCard = card;
        lastSeat = seat;
        discards.merge(seat, 1, Integer::sum);
        Seat next = area.next(table, seat);
        if (next == first && discards.get(seat) >= 4) {
            highlight(card, 0);
            lastCard = null;
            area.turn(table, first, DROP);
        } else {
            highlight(card, 1);
            area.turn(table, next, TAKE);
        }
    }

    private void lay(Seat seat, List<Byte> band) {
        hand(seat).removeAll(band);
        bands.get(seat).add(band);
        line(seat.id, 1).addAll(band);
        area.board(table, TableArea.key(seat.id, 0), TableArea.key(seat.id, 1));
    }

    /** Adds each card to a band another player laid, where it fits; all the cards or none. */
    private void send(Seat seat, List<Byte> cards) throws Refused {
        Map<Seat, List<List<Byte>>> after = new HashMap<>();
        Map<Byte, Seat> to = new HashMap<>();
        bands.forEach((other, laid) -> after.put(other, new ArrayList<>()));
        bands.forEach((other, laid) -> laid.forEach(band -> after.get(other).add(new ArrayList<>(band))));
        for (byte card : cards) {
            for (Map.Entry<Seat, List<List<Byte>>> entry : after.entrySet()) {
                for (List<Byte> band : entry.getValue()) {
                    List<Byte> longer = new ArrayList<>(band);
                    longer.add(card);
                    if (!to.containsKey(card) && entry.getKey() != seat && isBand(longer)) {
                        band.add(card);
                        to.put(card, entry.getKey());
                    }
                }
            }
            if (!to.containsKey(card)) {
                throw new Refused("Không gửi được lá này");
            }
        }
        bands.putAll(after);
        List<Integer> keys = new ArrayList<>(List.of(TableArea.key(seat.id, 0)));
        for (byte card : cards) {
            hand(seat).remove((Byte) card);
            line(to.get(card).id, 1).add(card);
            keys.add(TableArea.key(to.get(card).id, 1));
        }
        area.board(table, keys.stream().mapToInt(Integer::intValue).toArray());
        finish(seat);
    }

    /** The seat is done laying; after the last, the hand is scored. */
    private void finish(Seat seat) {
        Seat next = area.next(table, seat);
        if (next != first) {
            area.turn(table, next, DROP);
            return;
        }
        byte[] grade = new byte[table.seats.length];
        int[] points = new int[table.seats.length];
        List<Seat> order = new ArrayList<>();
        for (Seat s = first; order.isEmpty() || s != first; s = area.next(table, s)) {
            order.add(s);
            for (byte card : hand(s)) {
                points[s.id] += rank(card);
            }
            if (hand(s).isEmpty()) {
                attr(s, "full_band");
            }
            OutboundMessage point = new OutboundMessage("SET_PLAYER_POINT");
            point.writeByte(s.id);
            point.writeInt(points[s.id]);
            area.toAll(table, point);
        }
        order.sort(Comparator.comparingInt(s -> points[s.id]));
        int[] units = new int[table.seats.length];
        for (int i = 0; i < order.size(); i++) {
            grade[order.get(i).id] = (byte) (i + 1);
            units[order.get(i).id] = i;
        }
        area.gameOver(table, grade, settle(grade, units));
    }

    private void highlight(byte card, int level) {
        OutboundMessage highlight = new OutboundMessage("HIGHLIGHT");
        highlight.writeByte(card);
        highlight.writeByte((byte) level);
        area.toAll(table, highlight);
    }

    private void attr(Seat seat, String key) {
        OutboundMessage attr = new OutboundMessage("SET_PLAYER_ATTR");
        attr.writeByte(seat.id);
        attr.writeAscii(key);
        attr.writeString("");
        attr.writeByte((byte) 0);
        area.toAll(table, attr);
    }

    /** Three or more cards of one rank, or three or more in a row of one suit. */
    static boolean isBand(List<Byte> cards) {
        boolean sameRank = true, sameSuit = true;
        List<Integer> ranks = new ArrayList<>();
        for (byte card : cards) {
            sameRank &= rank(card) == rank(cards.get(0));
            sameSuit &= suit(card) == suit(cards.get(0));
            ranks.add(rank(card));
        }
        ranks.sort(null);
        for (int i = 1; i < ranks.size(); i++) {
            sameSuit &= ranks.get(i) == ranks.get(i - 1) + 1;
        }
        return cards.size() >= 3 && (sameRank || sameSuit);
    }

    private static boolean makesBand(List<Byte> hand, byte card) {
        for (int i = 0; i < hand.size(); i++) {
            for (int j = i + 1; j < hand.size(); j++) {
                if (isBand(List.of(hand.get(i), hand.get(j), card))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Bands in the hand, taken greedily: sets of a rank first, then runs of a suit. */
    static List<List<Byte>> findBands(List<Byte> hand) {
        List<Byte> rest = new ArrayList<>(hand);
        List<List<Byte>> found = new ArrayList<>();
        for (int rank = 1; rank <= 13; rank++) {
            List<Byte> set = new ArrayList<>();
            for (byte card : rest) {
                if (rank(card) == rank) {
                    set.add(card);
                }
            }
            if (set.size() >= 3) {
                found.add(set);
                rest.removeAll(set);
            }
        }
        for (int suit = 0; suit < 4; suit++) {
            List<Byte> run = new ArrayList<>();
            for (int rank = 1; rank <= 14; rank++) {
                byte card = (byte) (4 * (rank - 1) + suit);
                if (rank <= 13 && rest.contains(card)) {
                    run.add(card);
                } else {
                    if (run.size() >= 3) {
                        found.add(run);
                        rest.removeAll(run);
                    }
                    run = new ArrayList<>();
                }
            }
        }
        return found;
    }
}
