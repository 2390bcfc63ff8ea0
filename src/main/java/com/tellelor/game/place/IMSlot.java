package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

import java.util.Date;
import java.util.LinkedList;

/**
 * Slot is 1 kênh chat với 1 người, lưu các tin nhắn được request về
 *
 */
public class IMSlot {
    private String lastContent;
    private Date lastTime;
    private boolean read;

    /**
     * Danh sách tin nhắn
     */
    private final LinkedList<IMMessage> messages;

    /**
     * Kênh này đã từng được request chưa
     */
    private boolean loaded;

    /**
     * Đã load hết dữ liệu trên server chưa
     */
    private boolean fullyLoaded;

    private final IM im;

    private final long playerId;
    private final String fullName;
    private final String avatar;
    private final boolean male;

    /**
     * Kênh tạm
     */
    private boolean temporary;

    /**
     * A new slot starts empty and not loaded, so the first activate() always asks the server for
     * history.
     */
    public IMSlot(IM im, long playerId, String fullName, String avatar, boolean male, boolean temporary) {
        this.messages = new LinkedList<>();

        this.loaded = false;
        this.fullyLoaded = false;

        this.im = im;

        this.playerId = playerId;
        this.fullName = fullName;
        this.avatar = avatar;
        this.male = male;
        this.temporary = temporary;
    }

    /**
     * Đưa tất cả tin nhắn đã lưu vào panel chat
     * Nếu chưa từng request thì thực hiện
     *
     * @throws Exception 
     */
    public void activate() throws Exception {
        // Cached messages are redrawn first. Any older page fetched afterwards is prepended above
        // them.
        for (IMMessage message : messages) {
            addMessageToPanel(message, false);
        }
        // Set only when a response arrives. Activating again before then sends another request.
        if (!loaded) {
            loadMoreMessage();
        }
    }

    /**
     * Pages older history: the offset is the number of cached messages and the page size is 10.
     * Once fullyLoaded is set, nothing is sent.
     */
    public void loadMoreMessage() throws Exception {
        if (fullyLoaded) {
            return;
        }
        final int MAX_COUNT = 10;
        // The offset goes out as one byte. Paging stops at 100 cached messages.
        byte count = (byte) messages.size();
        OutboundMessage request = new OutboundMessage("PM.LIST");
        request.writeByte((byte) 4);
        request.writeLong(getPlayerId());
        request.writeByte(count);
        request.writeByte((byte) MAX_COUNT);
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                byte cnt = response.readByte();
                for (byte i = 0; i < cnt; i++) {
                    long senderId = response.readLong();
                    String senderName = response.readString();
                    String content = response.readString().trim();
                    Date date = new Date(response.readLong());
                    IMMessage message = new IMMessage(senderId, senderName, content, date);
                    // Each message goes to the head of the list, so the last one read ends up
                    // first.
                    addMessage(message, true);
                }
                // Marks the slot loaded even when the server returns zero messages.
                loaded = true;
                // A short page ends paging, e.g. 7 of 10. Paging also ends once 100 messages are
                // cached, e.g. after ten full pages.
                fullyLoaded = cnt < MAX_COUNT || messages.size() >= 100;
            }
        }, true, true);
    }

    /**
     * Lưu tin nhắn mới vào kênh
     *
     * @param message
     * @param startOfList false: xếp cuối danh sách, true: xếp đầu danh sách
     */
    public void addMessage(IMMessage message, boolean startOfList) {
        // True is used for fetched history. False appends a newly arrived message at the end.
        if (startOfList) {
            messages.addFirst(message);
        }
        else {
            messages.addLast(message);
        }
        addMessageToPanel(message, startOfList);
    }

    /**
     * Thêm tin nhắn vào UI
     * 
     * @param newMessage
     * @param startOfList
     */
    public void addMessageToPanel(IMMessage newMessage, boolean startOfList) {
        // Only the selected slot draws to the chat panel. Other slots keep the message and draw it
        // on activate().
        if (im.slotList.getSelectedSlot() == this) {
            im.chatPanel.addMessage(newMessage, startOfList);
        }
    }

    /**
     * Trả về id người chơi
     *
     * @return
     */
    public long getPlayerId() {
        return playerId;
    }

    /**
     * Trả về avatar người chơi
     * 
     * @return
     */
    public String getAvatar() {
        return avatar;
    }

    public boolean isFullyLoaded() {
        return fullyLoaded;
    }

    public void setFullyLoaded(boolean fullyLoaded) {
        this.fullyLoaded = fullyLoaded;
    }
    
    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
    
    public String getFullName() {
        return fullName;
    }

    public boolean isMale() {
        return male;
    }
    
    public String getLastContent() {
        return lastContent;
    }

    public void setLastContent(String lastContent) {
        this.lastContent = lastContent;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }
}
