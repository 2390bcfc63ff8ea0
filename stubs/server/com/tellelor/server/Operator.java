package com.tellelor.server;

import com.tellelor.game.network.OutboundMessage;

/**
 * A stand-in for the game server, not the real one: its operator's console. Each command is one
 * line, the push's code, the player it goes to (a login name, or * for every player logged in)
 * and the push's fields; a text field at the end takes the rest of the line:
 * <pre>
 * ALERT demo 17 Bạn đã hết sao             (Byte type, String text; 17 opens the market)
 * RIBBON_MESSAGE * Chúc mừng năm mới       (String text)
 * BROADCAST * Máy chủ bảo trì lúc 23h      (String text, sent by the system)
 * HEADLINE.CREATE * vh://topRich Xem top   (Ascii link or -, String text)
 * NAVIGATE demo vh://luckyWheel            (Ascii link)
 * CONFIRM_NAVIGATE demo vh://Lobby.poker Vào poker?   (Ascii link, String question)
 * ENTER_PLACE demo zone poker              (Ascii zone, room or table, Ascii path)
 * RELOAD demo                              (then the client asks GET_LAST_PATH)
 * SHOW_LUCKY_WHEEL demo
 * ACHM_ACHIEVED demo poker WIN_10 5000 Thắng 10 ván   (Ascii game, Ascii code, Int prize, String name)
 * UPDATE_LEVEL demo 3 4 Cao thủ            (Int old level, Int new level, String name)
 * PM.UNREAD demo 2                         (Int unread messages)
 * BALANCE_CHANGED demo 9000000 1200000     (Long chip, Long star: the account gets them)
 * </pre>
 */
public class Operator {
    private final GameServer server;

    public Operator(GameServer server) {
        this.server = server;
    }

    /** Runs one command line and says what it did. */
    public String run(String line) {
        String[] part = line.trim().split("\\s+", 3);
        if (part.length < 2) {
            return "usage: CODE player|* fields";
        }
        String code = part[0];
        String rest = part.length > 2 ? part[2] : "";
        synchronized (server) {
            GameServer.Account to = part[1].equals("*") ? null : server.account(part[1]);
            if (to == null && !part[1].equals("*")) {
                return "no player " + part[1];
            }
            OutboundMessage out = new OutboundMessage(code);
            try {
                switch (code) {
                    case "ALERT" -> {
                        String[] a = fields(rest, 2);
                        out.writeString(a[1]);
                        out.writeByte(Byte.parseByte(a[0]));
                    }
                    case "RIBBON_MESSAGE" -> out.writeString(fields(rest, 1)[0]);
                    case "BROADCAST" -> {
                        out.writeString("Hệ thống");
                        out.writeString(fields(rest, 1)[0]);
                        out.writeAscii("");
                        out.writeByte((byte) 1);
                        out.writeLong(0);
                    }
                    case "HEADLINE.CREATE" -> {
                        String[] a = fields(rest, 2);
                        out.writeString(a[1]);
                        out.writeAscii(a[0].equals("-") ? "" : a[0]);
                    }
                    case "NAVIGATE" -> out.writeAscii(fields(rest, 1)[0]);
                    case "CONFIRM_NAVIGATE" -> {
                        String[] a = fields(rest, 2);
                        out.writeAscii(a[0]);
                        out.writeString(a[1]);
                    }
                    case "ENTER_PLACE" -> {
                        String[] a = fields(rest, 2);
                        out.writeAscii(a[0]);
                        out.writeAscii(a[1]);
                    }
                    case "RELOAD", "SHOW_LUCKY_WHEEL" -> {
                    }
                    case "ACHM_ACHIEVED" -> {
                        String[] a = fields(rest, 4);
                        out.writeAscii(a[0]);
                        out.writeAscii(a[1]);
                        out.writeString(a[3]);
                        int prize = Integer.parseInt(a[2]);
                        out.writeInt(prize);
                        server.profile.achieve(to, a[0], a[1], prize, a[3]);
                    }
                    case "UPDATE_LEVEL" -> {
                        String[] a = fields(rest, 3);
                        out.writeInt(Integer.parseInt(a[0]));
                        out.writeInt(Integer.parseInt(a[1]));
                        out.writeString(a[2]);
                    }
                    case "PM.UNREAD" -> out.writeInt(Integer.parseInt(fields(rest, 1)[0]));
                    case "BALANCE_CHANGED" -> {
                        String[] a = fields(rest, 2);
                        if (to == null) {
                            return "BALANCE_CHANGED names one player";
                        }
                        to.chipBalance = Long.parseLong(a[0]);
                        to.starBalance = Long.parseLong(a[1]);
                        server.balanceChanged(to);
                        return code + " sent to " + part[1];
                    }
                    default -> {
                        return "no push " + code;
                    }
                }
            } catch (IllegalArgumentException e) {
                return code + ": wrong fields (" + e.getMessage() + ")";
            }
            server.push(to, out);
            return code + " sent to " + part[1];
        }
    }

    /** The text split into n fields, the last taking the rest. */
    private static String[] fields(String text, int n) {
        String[] fields = text.split("\\s+", n);
        if (fields.length < n || fields[n - 1].isEmpty()) {
            throw new IllegalArgumentException(n + " expected");
        }
        return fields;
    }
}
