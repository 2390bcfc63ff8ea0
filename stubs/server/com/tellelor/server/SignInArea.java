package com.tellelor.server;

import com.tellelor.game.network.InboundMessage;
import com.tellelor.server.GameServer.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the game server's Google and Facebook sign-in, not the real one: it asks neither
 * service to vouch for what the client sends. GameServer.login hands it LOGIN_EX types 11
 * (Google) and 12 (Facebook); the account linked to the Google id, or to the Facebook user, is
 * logged in, and made on first use. It cannot ask Facebook whose token it holds, so it takes the
 * token as the user, as the client's sign-in stand-in hands it out.
 */
class SignInArea {
    private final GameServer server;
    /** The accounts by "11:" + Google id or "12:" + Facebook user. */
    private final Map<String, Account> linked = new HashMap<>();

    SignInArea(GameServer server) {
        this.server = server;
    }

    /**
     * In, after Ascii appCode, Ascii locale and Byte type: type 11, Ascii id, String nickname,
     * String displayName, Ascii gender, Ascii birthday, Ascii photo, String aboutMe, Ascii email,
     * Ascii scope, LongAscii idToken; type 12, LongAscii accessToken. Then, for both, Byte 1, Ascii
     * provider, Ascii imei, Ascii buildNumber. Returns the account to log in to.
     */
    Account account(byte type, InboundMessage in) {
        // A LongAscii is laid out as a String is; the token is plain ASCII.
        String user = type == 11 ? in.readAscii() : in.readString();
        String nickName = type == 11 ? in.readString() : user;
        String fullName = type == 11 ? in.readString() : user;
        Account account = linked.get(type + ":" + user);
        if (account == null) {
            String name = nickName;
            for (int i = 2; server.account(name) != null; i++) {
                name = nickName + i;
            }
            account = server.addAccount(name, Long.toString(server.random.nextLong() & Long.MAX_VALUE, 36));
            account.fullName = fullName;
            if (type == 11) {
                account.male = !"female".equalsIgnoreCase(in.readAscii());
            }
            account.chipBalance = 1_000_000;
            linked.put(type + ":" + user, account);
        }
        return account;
    }
}
