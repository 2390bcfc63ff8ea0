/*
 * Holds one message in fields set once by the constructor; IM builds one for each pushed or sent
 * message, colours the line by comparing the sender id with the player's, and copies content and
 * date into the conversation row.
 */
package com.tellelor.game.place;

import java.util.Date;

/**
 * One private message of a conversation.
 */
public class IMMessage {
    private final long senderId;
    private final String senderName;
    private final String content;
    private final Date date;

    public IMMessage(long senderId, String senderName, String content, Date date) {
        this.senderId = senderId;
        this.senderName = senderName;
        this.content = content;
        // The Date is stored as given, not copied.
        this.date = date;
    }

    public long getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getContent() {
        return content;
    }

    public Date getDate() {
        return date;
    }
}
