package com.tellelor.server;

import com.tellelor.game.CommandTranslator;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.util.CryptoImpl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * A stand-in for the game server, not the real one: it serves the HTTP pages the client fetches
 * and, on the same port, the WebSocket /ws/gameServer, on 127.0.0.1. Accounts, devices, captchas
 * and the text messages a real server would send by SMS live in memory only.
 * <p>
 * A frame is one binary message, [header][body], as the client's AbstractWebSocketClient writes
 * it. A reply carries the code of its request, then status Byte 0 and the fields, or status 1 and
 * a String error text; an empty text means the command is not served yet, which the client shows
 * no alert for. Pushes carry no status.
 */
public class GameServer {

    /** The SMS gateway's model: one text message sent to a phone. */
    public record Sms(String phone, String text) {
    }

    /** One player's account. */
    public static class Account {
        final long id;
        String nickName;
        String password;
        String fullName;
        String phone;
        String otp;
        boolean refineProfile;
        boolean verified;
        boolean male = true;
        String avatar = "";
        /** The login reply's hideSensitiveFunction: the market and the lobby leave out what it hides. */
        public boolean hideSensitiveFunction;
        long chipBalance, starBalance, chipHoldBalance, starHoldBalance;

        Account(long id, String nickName, String password) {
            this.id = id;
            this.nickName = nickName;
            this.password = password;
        }
    }

    /** Handles one request and returns the message to send back, or null. */
    interface Command {
        OutboundMessage run(Session session, InboundMessage in) throws Exception;
    }

    /**
     * A refused request: the reply gets a non-zero status and this text. The client passes the
     * status to UI.alert as the alert's type (17 opens the market).
     */
    static class Refused extends Exception {
        final byte status;

        Refused(String text) {
            this(text, (byte) 1);
        }

        Refused(String text, byte status) {
            super(text);
            this.status = status;
        }
    }

    /** An HTTP page: the reply to one GET. */
    interface Page {
        MockResponse serve(RecordedRequest request) throws Exception;
    }

    private static final String APP_DATA = String.join("\n",
            "TermOfUse=Điều khoản sử dụng\\n1. Mỗi người chỉ dùng một tài khoản.\\n2. Không chia sẻ mật khẩu cho người khác.",
            "FanPage=https://fanpage.example/",
            "HotLine=1900 0000",
            "ResetPasswordCondition=Tài khoản phải có số điện thoại để nhận mã OTP.",
            "TelegramBotLink=https://telegram.example/bot",
            "ResetPasswordStep=Bước 1: nhập tên đăng nhập, bấm Lấy OTP.\\nBước 2: nhập mã OTP nhận qua SMS, bấm Thực hiện.\\nBước 3: mật khẩu mới hiện trên màn hình.");
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** The text messages sent so far, oldest first; they are also printed on the console. */
    public final List<Sms> outbox = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Command> commands = new HashMap<>();
    /** HTTP pages by path, beside the WebSocket and get_app_data.jsp. */
    final Map<String, Page> pages = new HashMap<>();
    /** The open connections, for pushes. */
    final Set<Session> sessions = new HashSet<>();
    /** Runs the rounds and the bots; each task holds the server's lock, as a command does. */
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "game-server-timer");
        thread.setDaemon(true);
        return thread;
    });
    /** Profiles, friends, messages and every account's history of its balances. */
    final ProfileArea profile;
    /** The games' pots and the jars that broke. */
    final Pots pots = new Pots(this);
    /** The accounts linked to a Google or Facebook sign-in. */
    final SignInArea signIn = new SignInArea(this);
    /** The market, for a test that pays the scratch cards charged. */
    public final MarketArea market;
    /** The lobby's chat channels, top lists and headlines, and the games' scores. */
    final LobbyArea lobby;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Long, String> captchas = new HashMap<>();
    private final Set<Long> devices = new HashSet<>();
    private final CommandTranslator translator;
    final SecureRandom random = new SecureRandom();
    private long lastId;
    /** The pushes made while a command runs, sent after its reply. */
    private List<Runnable> afterReply;
    private MockWebServer host;

    public GameServer() throws IOException {
        translator = new CommandTranslator(new InputStreamReader(
                GameServer.class.getResourceAsStream("/CommandCode.txt"), StandardCharsets.UTF_8));
        Account demo = addAccount("demo", "123456");
        demo.fullName = "Người chơi Demo";
        demo.phone = "0912345678";
        demo.verified = true;
        demo.chipBalance = 10_000_000;
        demo.starBalance = 1_000_000;
        for (String[] other : new String[][] {{"minh", "Minh Anh", "0987654321"}, {"lan", "Lan Hương", null}}) {
            Account account = addAccount(other[0], "123456");
            account.fullName = other[1];
            account.phone = other[2];
            account.verified = other[2] != null;
            account.chipBalance = 5_000_000;
            account.starBalance = 500_000;
        }

        commands.put("PING", (s, in) -> new OutboundMessage("PONG"));
        commands.put("PONG", (s, in) -> null);
        commands.put("GET_CLIENT_MODE", (s, in) -> ok("GET_CLIENT_MODE"));
        commands.put("LOGIN_EX", this::login);
        commands.put("ACTIVATE", this::activate);
        commands.put("GET_CAPTCHA_IMAGE", this::captchaImage);
        commands.put("REGISTER", this::register);
        commands.put("RESET_PASSWORD", this::resetPassword);
        commands.put("REFINE_PROFILE", this::refineProfile);
        commands.put("SEND_OTP_AUTO", this::sendOtpAuto);
        // Each area's commands, in a class of its own.
        market = new MarketArea(this);
        lobby = new LobbyArea(this);
        new SlotArea(this);
        new TableArea(this);
        new MiniGameArea(this);
        profile = new ProfileArea(this);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("server.port", "8080"));
        GameServer server = new GameServer();
        server.start(port);
        System.out.println("Game server stand-in on http://127.0.0.1:" + server.getPort()
                + " (accounts demo, minh and lan, password 123456); operator commands on standard input");
        Operator operator = new Operator(server);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null; ) {
            if (!line.isBlank()) {
                System.out.println(operator.run(line));
            }
        }
        Thread.currentThread().join();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public void start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        host = new MockWebServer();
        host.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath().split("\\?")[0];
                if (path.equals("/ws/gameServer")) {
                    return new MockResponse().withWebSocketUpgrade(new Session(GameServer.this));
                }
                if (path.equals("/get_app_data.jsp")) {
                    return text(APP_DATA);
                }
                Page page = pages.get(path);
                if (page == null) {
                    return new MockResponse().setResponseCode(404).setBody("Not found");
                }
                synchronized (GameServer.this) {
                    try {
                        return page.serve(request);
                    } catch (Exception e) {
                        System.out.println("PAGE " + path + ": " + e);
                        return new MockResponse().setResponseCode(500);
                    }
                }
            }
        });
        host.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return host.getPort();
    }

    public void stop() throws IOException {
        timer.shutdownNow();
        host.shutdown();
    }

    /** A plain-text page in UTF-8, as the client's Dic reads it. */
    static MockResponse text(String body) {
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8").setBody(body);
    }

    /** The account with this login name, or null. */
    public synchronized Account account(String nickName) {
        return accounts.get(nickName);
    }

    /** Every account. */
    synchronized List<Account> accounts() {
        return new ArrayList<>(accounts.values());
    }

    /** Gives the account a new login name; false when another account has that name. */
    synchronized boolean rename(Account account, String nickName) {
        if (accounts.containsKey(nickName)) {
            return false;
        }
        accounts.remove(account.nickName);
        account.nickName = nickName;
        accounts.put(nickName, account);
        return true;
    }

    /** The account with this id, or null. */
    public synchronized Account account(long id) {
        for (Account account : accounts.values()) {
            if (account.id == id) {
                return account;
            }
        }
        return null;
    }

    /** The account whose full name, the name other players see, this is, or null. */
    synchronized Account accountNamed(String fullName) {
        for (Account account : accounts.values()) {
            if (account.fullName.equals(fullName)) {
                return account;
            }
        }
        return null;
    }

    /** Runs the task on the timer after the delay, holding the server's lock. */
    void schedule(Runnable task, long delayMillis) {
        timer.schedule(() -> {
            synchronized (this) {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends a push to every connection logged in to the account, or to every logged-in connection
     * when the account is null. Made while a command runs, it goes after that command's reply.
     */
    synchronized void push(Account account, OutboundMessage message) {
        byte[] frame = frame(message);
        List<Session> to = new ArrayList<>();
        for (Session session : sessions) {
            if (session.account != null && (account == null || session.account == account)) {
                to.add(session);
            }
        }
        Runnable send = () -> to.forEach(session -> session.send(frame));
        if (afterReply != null) {
            afterReply.add(send);
        } else {
            send.run();
        }
    }

    /**
     * Adds the amount to the account's chips (currency 0) or stars (1), or takes it when it is
     * negative, and writes the change in the account's history under the description.
     */
    synchronized void credit(Account account, int currency, long amount, String description) {
        if (amount == 0) {
            return;
        }
        if (currency == 0) {
            account.chipBalance += amount;
        } else {
            account.starBalance += amount;
        }
        profile.log(account, currency, description, amount);
    }

    /** Pushes BALANCE_CHANGED with the account's own balances: Byte -1, Long chip, star, chipHold, starHold. */
    synchronized void balanceChanged(Account account) {
        OutboundMessage out = new OutboundMessage("BALANCE_CHANGED");
        out.writeByte((byte) -1);
        out.writeLong(account.chipBalance);
        out.writeLong(account.starBalance);
        out.writeLong(account.chipHoldBalance);
        out.writeLong(account.starHoldBalance);
        push(account, out);
    }

    /** Sends a fresh one-time code to the account's phone and keeps it for checkOtp. */
    synchronized void sendOtp(Account account, String purpose) throws Refused {
        if (account.phone == null) {
            throw new Refused("Tài khoản chưa có số điện thoại");
        }
        account.otp = String.format("%06d", random.nextInt(1_000_000));
        sendSms(account.phone, "Ma OTP " + purpose + " cua ban la " + account.otp);
    }

    /** Refuses unless the code is the account's last one; a code is good once. */
    synchronized void checkOtp(Account account, String otp) throws Refused {
        if (account.otp == null || !account.otp.equals(otp)) {
            throw new Refused("Mã OTP không đúng");
        }
        account.otp = null;
    }

    /** The text a captcha image shows, for tests that play the user; null once it was tried. */
    public synchronized String captchaText(long clientId) {
        return captchas.get(clientId);
    }

    /** Whether the text is the captcha's, case aside; each captcha is good for one try. */
    synchronized boolean captchaPasses(long clientId, String text) {
        return text.equalsIgnoreCase(captchas.remove(clientId));
    }

    /** Runs one frame's command, sends the reply, if any, then the pushes the command made. */
    synchronized void dispatch(Session session, byte[] frame) {
        afterReply = new ArrayList<>();
        byte[] reply = run(session, frame);
        List<Runnable> pushes = afterReply;
        afterReply = null;
        if (reply != null) {
            session.send(reply);
        }
        pushes.forEach(Runnable::run);
    }

    /** Runs one frame's command and returns the frame to send back, or null. */
    private byte[] run(Session session, byte[] frame) {
        InboundMessage in = read(frame);
        String code = in.getCommandCode();
        Command command = commands.get(code);
        OutboundMessage reply;
        try {
            if (command == null) {
                throw new Refused("");
            }
            reply = command.run(session, in);
        } catch (Exception e) {
            String text = e instanceof Refused ? e.getMessage() : e.toString();
            System.out.println("REFUSED " + code + (command == null ? " (not served)" : ": " + text));
            reply = new OutboundMessage(code);
            reply.writeByte(e instanceof Refused ? ((Refused) e).status : 1);
            reply.writeString(text);
        }
        return reply == null ? null : frame(reply);
    }

    /** The frame header and body, as AbstractWebSocketClient.send writes them. */
    public byte[] frame(OutboundMessage message) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        String code = message.getCommandCode();
        Integer id = translator.getCommandId(code);
        if (id == null) {
            bos.write(-code.length());
            bos.writeBytes(code.getBytes(StandardCharsets.ISO_8859_1));
        } else {
            bos.write(id >> 8);
            bos.write(id);
        }
        bos.writeBytes(message.getData());
        return bos.toByteArray();
    }

    /** Decodes a frame header as AbstractWebSocketClient.processMessage does. */
    public InboundMessage read(byte[] frame) {
        if (frame[0] < 0) {
            return new InboundMessage(new String(frame, 1, -frame[0], StandardCharsets.ISO_8859_1), frame, 1 - frame[0]);
        }
        int id = (frame[0] << 8) | (frame[1] & 0xFF);
        String code = translator.getCommandCode(id);
        return new InboundMessage(code == null ? String.valueOf(id) : code, frame, 2);
    }

    /** A column of a RemoteDataPanel list: type (1 Byte, 3 Int, 4 Long, 5 Ascii, 6 String, 7 date, 8 money, 51 hidden Long), code, name. */
    record Column(int type, String code, String name) {
    }

    /**
     * One page of a RemoteDataPanel list; the caller has read its own In fields, then this reads
     * Long maxId, Byte pageSize.
     */
    static OutboundMessage page(String code, InboundMessage in, int idColumn, String indexName, Column[] columns, List<Object[]> rows) {
        long maxId = in.readLong();
        return page(code, maxId, in.readByte(), idColumn, indexName, columns, rows);
    }

    /**
     * One page of a RemoteDataPanel list. Out: while maxId < 0 the header (Byte idColumn, String
     * indexName, Byte n, n x (Byte type, Ascii code, String name)); then Byte rows, each row's
     * cells by type, and Byte 1 when more rows follow. The rows are in display order and a page
     * starts after the row whose id column holds maxId; a list without an id column (-1) is one
     * page.
     */
    static OutboundMessage page(String code, long maxId, int pageSize, int idColumn, String indexName, Column[] columns, List<Object[]> rows) {
        OutboundMessage out = ok(code);
        int from = 0;
        if (maxId < 0) {
            out.writeByte((byte) idColumn);
            out.writeString(indexName);
            out.writeByte((byte) columns.length);
            for (Column column : columns) {
                out.writeByte((byte) column.type());
                out.writeAscii(column.code());
                out.writeString(column.name());
            }
        } else if (idColumn >= 0) {
            while (from < rows.size() && (long) rows.get(from++)[idColumn] != maxId) {
            }
        }
        int to = Math.min(rows.size(), from + pageSize);
        out.writeByte((byte) (to - from));
        for (Object[] row : rows.subList(from, to)) {
            for (int i = 0; i < columns.length; i++) {
                switch (columns[i].type()) {
                    case 1 -> out.writeByte(((Number) row[i]).byteValue());
                    case 3 -> out.writeInt(((Number) row[i]).intValue());
                    case 5 -> out.writeAscii((String) row[i]);
                    case 6 -> out.writeString((String) row[i]);
                    default -> out.writeLong(((Number) row[i]).longValue());
                }
            }
        }
        out.writeByte((byte) (idColumn >= 0 && to < rows.size() ? 1 : 0));
        return out;
    }

    static OutboundMessage ok(String code) {
        OutboundMessage out = new OutboundMessage(code);
        out.writeByte((byte) 0);
        return out;
    }

    Account addAccount(String nickName, String password) {
        Account account = new Account(++lastId, nickName, password);
        account.fullName = nickName;
        accounts.put(nickName, account);
        return account;
    }

    private String randomText(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    void sendSms(String phone, String text) {
        System.out.println("SMS to " + phone + ": " + text);
        outbox.add(new Sms(phone, text));
    }

    /**
     * In: Ascii appCode, Ascii locale, Byte type (0 = name and password), Ascii nickName, String
     * password, Byte 1, Ascii imei, Ascii buildNumber; types 11 (Google) and 12 (Facebook) as
     * SignInArea.account reads them. Out: Long id, Ascii cdn ("" = this host),
     * String currentPath, String currentPathPassword, Byte refineProfile, Byte
     * hideSensitiveFunction, Byte verified, Byte hideCardGame, Byte hideBuyChip, Byte
     * hideWithdrawIga, Byte hideWithdrawEth, Byte hideRechargeIga, Byte hideRechargeEth, Byte
     * hideRechargeSc, Byte hideMerchantButton.
     */
    private OutboundMessage login(Session session, InboundMessage in) throws Exception {
        in.readAscii();
        in.readAscii();
        byte type = in.readByte();
        Account account;
        if (type == 11 || type == 12) {
            account = signIn.account(type, in);
        } else if (type != 0) {
            throw new Refused("Hình thức đăng nhập này chưa được hỗ trợ");
        } else {
            account = accounts.get(in.readAscii());
            if (account == null || !account.password.equals(in.readString())) {
                throw new Refused("Tên đăng nhập hoặc mật khẩu không đúng");
            }
        }
        session.account = account;
        OutboundMessage out = ok("LOGIN_EX");
        out.writeLong(account.id);
        out.writeAscii("");
        out.writeString("");
        out.writeString("");
        out.writeByte((byte) (account.refineProfile ? 1 : 0));
        out.writeByte((byte) (account.hideSensitiveFunction ? 1 : 0));
        out.writeByte((byte) (account.verified ? 1 : 0));
        // Nothing is hidden: card games, buy chip, withdraw iga/eth, recharge iga/eth/sc, merchants.
        for (int i = 0; i < 8; i++) {
            out.writeByte((byte) 0);
        }
        return out;
    }

    /**
     * In: Byte 1, Long deviceId (out: nothing); or Byte 0, Ascii provider, Ascii imei, Ascii
     * signature = CryptoImpl.encrypt(imei + playerId) (out: Long deviceId).
     */
    private OutboundMessage activate(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        if (in.readByte() == 1) {
            if (!devices.contains(in.readLong())) {
                // No text: the client forgets the id and activates the device again, silently.
                throw new Refused("");
            }
            return ok("ACTIVATE");
        }
        in.readAscii();
        String imei = in.readAscii();
        String signature;
        try {
            signature = new CryptoImpl().decrypt(in.readAscii());
        } catch (Exception e) {
            signature = null;
        }
        if (!(imei + account.id).equals(signature)) {
            throw new Refused("Chữ ký thiết bị không hợp lệ");
        }
        long deviceId = ++lastId;
        devices.add(deviceId);
        OutboundMessage out = ok("ACTIVATE");
        out.writeLong(deviceId);
        return out;
    }

    /** In: Int width, Int height. Out: bytes (Int length + PNG), Long clientId. */
    private OutboundMessage captchaImage(Session session, InboundMessage in) throws Exception {
        int width = in.readInt();
        int height = in.readInt();
        String text = randomText(5);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(random.nextInt(0xFFFFFF)));
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(height / 2, width / 5)));
        g.drawString(text, (width - g.getFontMetrics().stringWidth(text)) / 2, height * 2 / 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        long clientId = ++lastId;
        captchas.put(clientId, text);
        OutboundMessage out = ok("GET_CAPTCHA_IMAGE");
        out.writeInt(png.size());
        out.write(png.toByteArray());
        out.writeLong(clientId);
        return out;
    }

    /**
     * In: Ascii provider, Ascii nickName, String password, Ascii captcha, Long clientId, Ascii
     * imei, Ascii provider, Ascii partner code. Out: nothing; the client then logs in. Each captcha
     * is good for one try.
     */
    private OutboundMessage register(Session session, InboundMessage in) throws Exception {
        in.readAscii();
        String nickName = in.readAscii();
        String password = in.readString();
        String captcha = in.readAscii();
        if (!captchaPasses(in.readLong(), captcha)) {
            throw new Refused("Mã xác nhận không đúng");
        }
        if (accounts.containsKey(nickName)) {
            throw new Refused("Tên đăng nhập đã tồn tại");
        }
        Account account = addAccount(nickName, password);
        account.refineProfile = true;
        account.chipBalance = 1_000_000;
        return ok("REGISTER");
    }

    /**
     * In: Byte stage, Ascii nickName, Ascii otp. Stage 1 sends an OTP to the account's phone (out:
     * nothing); stage 2 checks it and sets a new password (out: Ascii newPassword).
     */
    private OutboundMessage resetPassword(Session session, InboundMessage in) throws Exception {
        byte stage = in.readByte();
        Account account = accounts.get(in.readAscii());
        String otp = in.readAscii();
        if (account == null) {
            throw new Refused("Tài khoản không tồn tại");
        }
        if (stage == 1) {
            sendOtp(account, "dat lai mat khau");
            return ok("RESET_PASSWORD");
        }
        if (stage != 2) {
            throw new Refused("");
        }
        checkOtp(account, otp);
        account.password = randomText(8).toLowerCase();
        OutboundMessage out = ok("RESET_PASSWORD");
        out.writeAscii(account.password);
        return out;
    }

    /** In: nothing. Out: nothing; a one-time code goes to the account's phone, for the command that follows. */
    private OutboundMessage sendOtpAuto(Session session, InboundMessage in) throws Exception {
        sendOtp(session.account(), "xac nhan");
        return ok("SEND_OTP_AUTO");
    }

    /** In: Ascii fullName. Out: nothing; the account is no longer asked to refine its profile. */
    private OutboundMessage refineProfile(Session session, InboundMessage in) throws Exception {
        Account account = session.account();
        account.fullName = in.readAscii();
        account.refineProfile = false;
        return ok("REFINE_PROFILE");
    }
}
