package com.tellelor.server;

import static com.tellelor.game.ui.RemoteDataPanel.TYPE_ASCII;
import static com.tellelor.game.ui.RemoteDataPanel.TYPE_DATE;
import static com.tellelor.game.ui.RemoteDataPanel.TYPE_LONG_HIDDEN;
import static com.tellelor.game.ui.RemoteDataPanel.TYPE_LONG_MONEY;
import static com.tellelor.game.ui.RemoteDataPanel.TYPE_STRING;
import static com.tellelor.server.GameServer.ok;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.server.GameServer.Account;
import com.tellelor.server.GameServer.Column;
import com.tellelor.server.GameServer.Refused;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * A stand-in for the game server's market, not the real one: gift codes (RECHARGE_BY_GIFT_CODE),
 * buying stars with a phone scratch card (GET_SC_RECHARGE_DATA, GET_SC_CARD_TYPE_GUIDE,
 * RECHARGE_BY_SC), withdrawing stars as scratch cards (BUY_SCRATCH_CARD, LIST_SCRATCH_CARD),
 * transfers (TRANSFER, both layouts) and the merchant list (LIST_MERCHANT). The gift codes and the
 * merchants come from its settings file, stubs/server/market.txt, read from the project folder.
 * <p>
 * Charging a card is a payment and this is a billing stand-in: every card is answered unpaid and
 * waits; only a test's own call to payPendingCards pays the cards that wait.
 */
public class MarketArea {
    /** Where the settings are, from the project folder the server runs in. */
    static final Path SETTINGS = Path.of("stubs", "server", "market.txt");
    /** Stars a charged card gives per 100 dong of its value. */
    static final int RECHARGE_PERCENT = 90;
    /** Stars a bought card costs per 100 dong of its value. */
    static final int PRICE_PERCENT = 110;
    /** Stars the recipient of a star transfer gets per 100 sent. */
    static final int RECEIVED_PERCENT = 98;
    static final long MIN_TRANSFER = 10_000;
    static final int MAX_CARDS = 10;
    static final int[] CARD_VALUES = {10_000, 20_000, 50_000, 100_000, 200_000, 500_000};
    static final List<CardType> CARD_TYPES = List.of(
            new CardType("VIETTEL", "Viettel", 13, 15, 11, 15),
            new CardType("MOBIFONE", "Mobifone", 12, 12, 15, 15),
            new CardType("VINAPHONE", "Vinaphone", 12, 14, 14, 14),
            new CardType("VIETNAMOBILE", "Vietnamobile", 12, 12, 0, 15));

    /** A phone card network, with the lengths of its cards' pin and serial; a minSerial of 0 requires no serial. */
    record CardType(String code, String name, int minPin, int maxPin, int minSerial, int maxSerial) {
    }

    /** A scratch card: one bought by its owner, or one the owner charged that waits for the gateway. */
    record Card(Account owner, CardType type, int value, String pin, String serial, long time) {
    }

    /** A star transfer or a card withdrawal waiting for its one-time code. */
    record Pending(Account to, long amount, String purpose, CardType type, int value, int quantity) {
    }

    private final GameServer server;
    /** The gift codes not redeemed yet, with their stars. */
    private final Map<String, Long> giftCodes = new HashMap<>();
    /** The merchants' accounts by id, with their phone and Facebook page. */
    private final Map<Long, String[]> merchants = new TreeMap<>();
    /** Every card charged so far; the unpaid ones wait in waiting. */
    private final List<Card> charged = new ArrayList<>();
    private final List<Card> waiting = new ArrayList<>();
    /** The cards each account bought, newest last. */
    final Map<Account, List<Card>> bought = new HashMap<>();
    private final Map<Account, Pending> transfers = new HashMap<>();
    private final Map<Account, Pending> withdrawals = new HashMap<>();

    MarketArea(GameServer server) throws IOException {
        this.server = server;
        Properties settings = new Properties();
        try (Reader in = Files.newBufferedReader(SETTINGS)) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            String value = settings.getProperty(key).trim();
            if (key.startsWith("gift.")) {
                giftCodes.put(key.substring(5).toUpperCase(Locale.ROOT), Long.parseLong(value));
            } else if (key.startsWith("merchant.")) {
                merchants.put(server.account(key.substring(9)).id, value.split("\\s*,\\s*"));
            }
        }
        server.commands.put("RECHARGE_BY_GIFT_CODE", this::rechargeByGiftCode);
        server.commands.put("GET_SC_RECHARGE_DATA", this::scRechargeData);
        server.commands.put("GET_SC_CARD_TYPE_GUIDE", this::cardTypeGuide);
        server.commands.put("RECHARGE_BY_SC", this::rechargeBySc);
        server.commands.put("BUY_SCRATCH_CARD", this::buyScratchCard);
        server.commands.put("LIST_SCRATCH_CARD", this::listScratchCard);
        server.commands.put("TRANSFER", this::transfer);
        server.commands.put("LIST_MERCHANT", this::listMerchant);
    }

    /**
     * The card gateway's answer, for tests only: every charged card that waits is paid, its owner
     * gets the stars for its value and a BALANCE_CHANGED.
     */
    public void payPendingCards() {
        synchronized (server) {
            for (Card card : waiting) {
                server.credit(card.owner(), 1, (long) card.value() * RECHARGE_PERCENT / 100,
                        "Nạp thẻ " + card.type().name() + " " + card.value());
                server.balanceChanged(card.owner());
            }
            waiting.clear();
        }
    }

    /**
     * In: Ascii code, Ascii captcha, Long captchaClientId. Out: Long stars credited. Each code
     * redeems once; a wrong captcha or code is refused.
     */
    private OutboundMessage rechargeByGiftCode(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        String code = in.readAscii().trim().toUpperCase(Locale.ROOT);
        captcha(in);
        Long stars = giftCodes.remove(code);
        if (stars == null) {
            throw new Refused("Mã Giftcode không đúng hoặc đã được dùng");
        }
        server.credit(account, 1, stars, "Giftcode " + code);
        server.balanceChanged(account);
        OutboundMessage out = ok("RECHARGE_BY_GIFT_CODE");
        out.writeLong(stars);
        return out;
    }

    /**
     * In: Ascii provider. Out: Byte n x {Int cardValue, Int stars}; Byte types x {Ascii code,
     * String name, Byte minPin, Byte maxPin, Byte minSerial, Byte maxSerial, Byte serialRequired
     * (1 unless minSerial is 0), Byte k x Long cardValue}.
     */
    private OutboundMessage scRechargeData(Session session, InboundMessage in) throws Exception {
        OutboundMessage out = ok("GET_SC_RECHARGE_DATA");
        out.writeByte((byte) CARD_VALUES.length);
        for (int value : CARD_VALUES) {
            out.writeInt(value);
            out.writeInt(value * RECHARGE_PERCENT / 100);
        }
        out.writeByte((byte) CARD_TYPES.size());
        for (CardType type : CARD_TYPES) {
            out.writeAscii(type.code());
            out.writeString(type.name());
            for (int length : new int[] {type.minPin(), type.maxPin(), type.minSerial(), type.maxSerial(), type.minSerial() > 0 ? 1 : 0}) {
                out.writeByte((byte) length);
            }
            out.writeByte((byte) CARD_VALUES.length);
            for (int value : CARD_VALUES) {
                out.writeLong(value);
            }
        }
        return out;
    }

    /** In: Ascii typeCode. Out: Ascii name, Ascii pin lengths, Ascii serial lengths, Ascii values. */
    private OutboundMessage cardTypeGuide(Session session, InboundMessage in) throws Exception {
        CardType type = cardType(in.readAscii());
        OutboundMessage out = ok("GET_SC_CARD_TYPE_GUIDE");
        out.writeAscii(type.name());
        out.writeAscii("PIN " + type.minPin() + "-" + type.maxPin());
        out.writeAscii("SERIAL " + type.minSerial() + "-" + type.maxSerial());
        out.writeAscii(CARD_VALUES[0] + "-" + CARD_VALUES[CARD_VALUES.length - 1]);
        return out;
    }

    /**
     * In: Ascii typeCode, Ascii pin, Ascii serial, Ascii captcha, Long captchaClientId, Long
     * cardValue. Out: Long stars credited now, always 0: the card waits for the gateway. A card
     * is charged once.
     */
    private OutboundMessage rechargeBySc(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        CardType type = cardType(in.readAscii());
        String pin = in.readAscii();
        String serial = in.readAscii();
        captcha(in);
        int value = cardValue(in.readLong());
        if (!pin.matches("\\d{" + type.minPin() + "," + type.maxPin() + "}")
                || !serial.matches("\\d{" + type.minSerial() + "," + type.maxSerial() + "}")) {
            throw new Refused("Mã thẻ hoặc số seri không hợp lệ");
        }
        for (Card card : charged) {
            if (card.type() == type && card.pin().equals(pin) && card.serial().equals(serial)) {
                throw new Refused("Thẻ này đã được nạp");
            }
        }
        Card card = new Card(account, type, value, pin, serial, System.currentTimeMillis());
        charged.add(card);
        waiting.add(card);
        System.out.println("CARD " + type.code() + " " + value + " from " + account.nickName + " waits for the gateway");
        OutboundMessage out = ok("RECHARGE_BY_SC");
        out.writeLong(0);
        return out;
    }

    /**
     * In: Byte 3 (out: Byte types x {Ascii code, String name, Byte n x {Int cardValue, Int
     * maxQuantity}}, Byte n x {Int cardValue, Int priceInStars}); Byte 1, Ascii typeCode, Int
     * cardValue, Short quantity (out: nothing; the order waits for the OTP); Byte 2, Ascii otp
     * (out: nothing; the stars are taken and the cards made). A refusal of 2 that drops the order
     * adds Byte 1 after its text.
     */
    private OutboundMessage buyScratchCard(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        byte step = in.readByte();
        OutboundMessage out = ok("BUY_SCRATCH_CARD");
        if (step == 3) {
            out.writeByte((byte) CARD_TYPES.size());
            for (CardType type : CARD_TYPES) {
                out.writeAscii(type.code());
                out.writeString(type.name());
                out.writeByte((byte) CARD_VALUES.length);
                for (int value : CARD_VALUES) {
                    out.writeInt(value);
                    out.writeInt(MAX_CARDS);
                }
            }
            out.writeByte((byte) CARD_VALUES.length);
            for (int value : CARD_VALUES) {
                out.writeInt(value);
                out.writeInt(value * PRICE_PERCENT / 100);
            }
        } else if (step == 1) {
            verified(account);
            CardType type = cardType(in.readAscii());
            int value = cardValue(in.readInt());
            short quantity = in.readShort();
            if (quantity < 1 || quantity > MAX_CARDS) {
                throw new Refused("Số lượng thẻ không hợp lệ");
            }
            long cost = (long) quantity * value * PRICE_PERCENT / 100;
            enough(account, cost);
            withdrawals.put(account, new Pending(null, cost, null, type, value, quantity));
        } else if (step == 2) {
            return confirm("BUY_SCRATCH_CARD", withdrawals, account, in.readAscii(), order -> {
                List<Card> cards = bought.computeIfAbsent(account, a -> new ArrayList<>());
                for (int i = 0; i < order.quantity(); i++) {
                    CardType type = order.type();
                    cards.add(new Card(account, type, order.value(), digits(type.maxPin()), digits(type.maxSerial()),
                            System.currentTimeMillis()));
                }
            });
        } else {
            throw new Refused("");
        }
        return out;
    }

    /**
     * In: Short quantity. Out, as RemoteDataPanel reads a list: Byte -1 (no id column), String ""
     * (no index column), the columns (card type, value, pin, serial, time), Byte n x row, Byte 0
     * (no more): the account's newest cards, newest first.
     */
    private OutboundMessage listScratchCard(Session session, InboundMessage in) throws Exception {
        List<Card> cards = bought.getOrDefault(session.account(), List.of());
        List<Object[]> rows = new ArrayList<>();
        for (Card card : cards) {
            rows.add(0, new Object[] {card.type().name(), card.value(), card.pin(), card.serial(), card.time()});
        }
        int count = Math.min(Math.max(in.readShort(), 0), 127);
        return GameServer.page("LIST_SCRATCH_CARD", -1, count, -1, "", new Column[] {new Column(TYPE_STRING, "TYPE", "Loại thẻ"),
                new Column(TYPE_LONG_MONEY, "VALUE", "Mệnh giá"), new Column(TYPE_ASCII, "PIN", "Mã thẻ"),
                new Column(TYPE_ASCII, "SERIAL", "Số seri"), new Column(TYPE_DATE, "TIME", "Thời gian")}, rows);
    }

    /**
     * Two layouts on one code, told apart by the first byte. From another player's profile: Long
     * playerId, Long amount (a player id's first byte is 0, ids being below 2^56): the chips move
     * at once (out: nothing). From the transfer panel, a sub-command 1 to 3: Byte 3 (out: Short
     * percent the recipient gets, String notice); Byte 1, String recipient's full name, Long
     * amount, Byte currency (1, stars), String purpose (out: nothing; the transfer waits for the
     * OTP); Byte 2, Ascii otp (out: nothing; the stars move). A refusal of 2 that drops the
     * transfer adds Byte 1 after its text. Both players get BALANCE_CHANGED.
     */
    private OutboundMessage transfer(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        byte step = in.readByte();
        OutboundMessage out = ok("TRANSFER");
        if (step == 0) {
            long playerId = 0;
            for (int i = 0; i < 7; i++) {
                playerId = playerId << 8 | (in.readByte() & 0xFF);
            }
            Account to = recipient(account, server.account(playerId));
            long amount = in.readLong();
            if (amount <= 0 || amount > account.chipBalance - account.chipHoldBalance) {
                throw new Refused("Số Chip chuyển không hợp lệ hoặc vượt quá số dư");
            }
            server.credit(account, 0, -amount, "Chuyển Chip cho " + to.fullName);
            server.credit(to, 0, amount, "Nhận Chip từ " + account.fullName);
            server.balanceChanged(account);
            server.balanceChanged(to);
        } else if (step == 3) {
            out.writeShort((short) RECEIVED_PERCENT);
            out.writeString("Phí chuyển Sao là " + (100 - RECEIVED_PERCENT) + "%: người nhận được "
                    + RECEIVED_PERCENT + "% số Sao chuyển. Số Sao chuyển tối thiểu là 10.000. Giao dịch được xác nhận"
                    + " bằng mã OTP gửi tới số điện thoại của bạn; Sao đã chuyển không lấy lại được.");
        } else if (step == 1) {
            verified(account);
            Account to = recipient(account, server.accountNamed(in.readString()));
            long amount = in.readLong();
            if (in.readByte() != 1) {
                throw new Refused("Chỉ chuyển được Sao");
            }
            if (amount < MIN_TRANSFER) {
                throw new Refused("Số Sao chuyển tối thiểu là 10.000");
            }
            enough(account, amount);
            transfers.put(account, new Pending(to, amount, in.readString(), null, 0, 0));
        } else if (step == 2) {
            return confirm("TRANSFER", transfers, account, in.readAscii(), transfer -> {
                server.credit(transfer.to(), 1, transfer.amount() * RECEIVED_PERCENT / 100, "Nhận Sao từ " + account.fullName);
                System.out.println("TRANSFER " + transfer.amount() + " stars from " + account.nickName + " to "
                        + transfer.to().nickName + ": " + transfer.purpose());
                server.balanceChanged(transfer.to());
            });
        } else {
            throw new Refused("");
        }
        return out;
    }

    /**
     * In: Long maxId, Byte pageSize. Out, as RemoteDataPanel reads a list: Byte 0 (the hidden id
     * column), String index column name, the columns (id, phone, full name, Facebook page, an
     * unnamed action column that the client fills with its button), Byte n x row, Byte 1 when
     * more merchants follow. The full name is the third value, which the action hands on.
     */
    private OutboundMessage listMerchant(Session session, InboundMessage in) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        merchants.forEach((id, merchant) -> rows.add(new Object[] {id, merchant[0], server.account(id).fullName, merchant[1], ""}));
        return GameServer.page("LIST_MERCHANT", in, 0, "STT", new Column[] {new Column(TYPE_LONG_HIDDEN, "ID", "ID"),
                new Column(TYPE_ASCII, "PHONE", "Điện thoại"), new Column(TYPE_STRING, "FULL_NAME", "Đại lý"),
                new Column(TYPE_ASCII, "FACEBOOK", "FACEBOOK"), new Column(TYPE_ASCII, "ACTION", "")}, rows);
    }

    /** Reads Ascii captcha, Long captchaClientId and refuses a wrong captcha; each is good for one try. */
    private void captcha(InboundMessage in) throws Refused {
        String text = in.readAscii();
        if (!server.captchaPasses(in.readLong(), text)) {
            throw new Refused("Mã xác nhận không đúng");
        }
    }

    private static CardType cardType(String code) throws Refused {
        for (CardType type : CARD_TYPES) {
            if (type.code().equals(code)) {
                return type;
            }
        }
        throw new Refused("Loại thẻ không được hỗ trợ");
    }

    private static int cardValue(long value) throws Refused {
        for (int offered : CARD_VALUES) {
            if (offered == value) {
                return offered;
            }
        }
        throw new Refused("Mệnh giá thẻ không được hỗ trợ");
    }

    private static void verified(Account account) throws Refused {
        if (!account.verified) {
            throw new Refused("Bạn cần xác thực số điện thoại để dùng chức năng này");
        }
    }

    /** Refuses with the out-of-money status (17, whose alert opens the market) unless the stars are there. */
    private static void enough(Account account, long stars) throws Refused {
        if (account.starBalance - account.starHoldBalance < stars) {
            throw new Refused("Bạn không đủ Sao", (byte) 17);
        }
    }

    private static Account recipient(Account from, Account to) throws Refused {
        if (to == null || to == from) {
            throw new Refused("Người nhận không tồn tại");
        }
        return to;
    }

    /**
     * Step 2 of a withdrawal or a transfer: once the OTP is right, the account's pending deal takes
     * its stars and runs. A refusal that drops the deal adds Byte 1 after its text: the client goes
     * back to its main form.
     */
    private OutboundMessage confirm(String code, Map<Account, Pending> deals, Account account, String otp,
            Consumer<Pending> deal) throws Refused {
        Pending pending = deals.get(account);
        String refusal = "Không có giao dịch nào đang chờ";
        if (pending != null) {
            server.checkOtp(account, otp);
            deals.remove(account);
            refusal = "Bạn không đủ Sao";
            if (account.starBalance - account.starHoldBalance >= pending.amount()) {
                server.credit(account, 1, -pending.amount(), pending.to() != null ? "Chuyển Sao cho " + pending.to().fullName
                        : "Mua " + pending.quantity() + " thẻ " + pending.type().name() + " " + pending.value());
                deal.accept(pending);
                server.balanceChanged(account);
                return ok(code);
            }
        }
        System.out.println("REFUSED " + code + ": " + refusal);
        OutboundMessage out = new OutboundMessage(code);
        out.writeByte((byte) 1);
        out.writeString(refusal);
        out.writeByte((byte) 1);
        return out;
    }

    private String digits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(server.random.nextInt(10));
        }
        return sb.toString();
    }
}
