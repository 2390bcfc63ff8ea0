package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.util.Date;
import java.util.LinkedList;

/**
 * The private-message window: the conversations on the left, the selected one on the right. At
 * most one is open; instance is set from the constructor until the window is removed.
 */
public class IM extends AppDialog {
    public static IM instance;

    final SlotList slotList = new SlotList();

    final ChatPanel chatPanel = new ChatPanel();

    public IM() {
        super(App.getString("IM"), true);
        instance = this;
        loadSlots();
    }

    /**
     * PM.LIST_CONVERSATION (no fields) lists the conversations, newest first: Byte count, then per
     * conversation Long player id, String full name, Ascii avatar, Byte gender (1 male), String
     * last message, Long last time (ms), Byte read (1 read). A conversation already in the list
     * keeps its place. Its own code keeps it from being dropped next to a PM.LIST history request.
     */
    private void loadSlots() {
        App.send(new OutboundMessage("PM.LIST_CONVERSATION"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) throws Exception {
                byte count = response.readByte();
                for (int i = 0; i < count; i++) {
                    long playerId = response.readLong();
                    String fullName = response.readString();
                    String avatar = response.readAscii();
                    boolean male = response.readByte() == 1;
                    String lastContent = response.readString();
                    Date lastTime = new Date(response.readLong());
                    boolean read = response.readByte() == 1;
                    if (slotList.find(playerId) != null) {
                        continue;
                    }
                    IMSlot slot = new IMSlot(IM.this, playerId, fullName, avatar, male, false);
                    slot.setLastContent(lastContent);
                    slot.setLastTime(lastTime);
                    slot.setRead(read);
                    slotList.slots.add(slot);
                }
                slotList.refresh();
            }
        }, true, true);
    }

    /**
     * Selects the conversation with that player, starting a temporary one when there is none.
     */
    public void openConversation(long playerId, String fullName, String avatar, boolean male) throws Exception {
        IMSlot slot = slotList.find(playerId);
        if (slot == null) {
            slot = new IMSlot(this, playerId, fullName, avatar, male, true);
            slotList.slots.addFirst(slot);
        }
        slotList.select(slot);
    }

    /**
     * PM.CREATE push. The push names the sender only, so a new conversation has no avatar and
     * counts as male.
     */
    public void messageReceived(long fromId, String fromNickName, String message) throws Exception {
        IMSlot slot = slotList.find(fromId);
        if (slot == null) {
            slot = new IMSlot(this, fromId, fromNickName, "", true, false);
            slotList.slots.addFirst(slot);
        }
        slot.setRead(slot == slotList.getSelectedSlot());
        addToSlot(slot, new IMMessage(fromId, fromNickName, message, new Date()));
    }

    /**
     * Appends a new message; its conversation then leads the list.
     */
    private void addToSlot(IMSlot slot, IMMessage message) {
        slot.addMessage(message, false);
        slot.setLastContent(message.getContent());
        slot.setLastTime(message.getDate());
        slot.setTemporary(false);
        slotList.slots.remove(slot);
        slotList.slots.addFirst(slot);
        slotList.refresh();
    }

    /**
     * PM.SEND: Long receiver id, String text; the reply carries nothing. The message is shown once
     * the server has taken it. (A code of its own: a PM.CREATE push arriving meanwhile would be
     * taken for the reply.)
     */
    private void send() {
        final IMSlot slot = slotList.getSelectedSlot();
        final String content = chatPanel.textField.getText().trim();
        if (slot == null || content.isEmpty()) {
            return;
        }
        OutboundMessage request = new OutboundMessage("PM.SEND");
        request.writeLong(slot.getPlayerId());
        request.writeString(content);
        App.send(request, new ResponseProcessor() {
            @Override
            public void process(InboundMessage response) {
                chatPanel.textField.setText("");
                CPlayer player = App.getCPlayer();
                addToSlot(slot, new IMMessage(player.getId(), player.getFullName(), content, new Date()));
            }
        }, true, true);
    }

    @Override
    protected void createUI(Table table) {
        getButtonsTable().pad(0);
        table.add(new VisScrollPane(slotList)).width(320).height(UI.DIALOG_CONTENT_HEIGHT).top();
        table.add(chatPanel).width(UI.DIALOG_CONTENT_WIDTH - 320).height(UI.DIALOG_CONTENT_HEIGHT);
    }

    @Override
    public boolean remove() {
        // Cleared before super.remove() so the next IMCallback builds a new window.
        if (instance == this) {
            instance = null;
        }
        return super.remove();
    }

    class SlotList extends VisTable {
        final LinkedList<IMSlot> slots = new LinkedList<>();

        private IMSlot selectedSlot;

        SlotList() {
            top();
        }

        IMSlot getSelectedSlot() {
            return selectedSlot;
        }

        IMSlot find(long playerId) {
            for (IMSlot slot : slots) {
                if (slot.getPlayerId() == playerId) {
                    return slot;
                }
            }
            return null;
        }

        /**
         * Shows the conversation on the right and loads its history the first time. A temporary
         * conversation left without a message drops out of the list.
         */
        void select(IMSlot slot) throws Exception {
            if (selectedSlot != null && selectedSlot != slot && selectedSlot.isTemporary()) {
                slots.remove(selectedSlot);
            }
            selectedSlot = slot;
            slot.setRead(true);
            chatPanel.clearMessages();
            refresh();
            slot.activate();
        }

        /**
         * One row per conversation: avatar, name (yellow while unread), last message and its time.
         */
        void refresh() {
            clearChildren();
            int index = 0;
            for (final IMSlot slot : slots) {
                VisTable row = new VisTable();
                row.setBackground(slot == selectedSlot ? "btn_blue" : (index++ % 2 == 0) ? "row-even" : "row-odd");
                row.pad(8).defaults().space(8);
                row.add(App.instance.tc.createAvatarImage(slot.getAvatar(), App.getDrawable("player96border"), 3)).size(64);

                VisTable text = new VisTable();
                VisLabel name = new VisLabel(slot.getFullName(), "b-small");
                name.getColor().set(slot.isRead() ? 0xFFFFFFFF : 0xF5CE29FF);
                text.add(name).left().row();
                VisLabel lastContent = new VisLabel(StringUtil.nvl(slot.getLastContent(), ""), "tiny");
                lastContent.setEllipsis(true);
                text.add(lastContent).width(200).left().row();
                if (slot.getLastTime() != null) {
                    text.add(new VisLabel(App.instance.formatDate(slot.getLastTime(), "dd/MM HH:mm"), "tiny")).left();
                }
                row.add(text).growX();

                UI.addClickCallback(row, new Callback() {
                    @Override
                    public void call() throws Exception {
                        select(slot);
                    }
                });
                add(row).growX().row();
            }
        }
    }

    class ChatPanel extends VisTable {
        final VerticalGroup messageGroup = new VerticalGroup();

        final VisTextField textField = new VisTextField();

        final ScrollPane scrollPane = new VisScrollPane(messageGroup) {
            @Override
            public void act(float delta) {
                super.act(delta);
                // At the top, older messages are paged in until the history runs out.
                IMSlot slot = slotList.getSelectedSlot();
                if (getScrollY() <= 0 && slot != null && slot.isLoaded() && !slot.isFullyLoaded()) {
                    try {
                        slot.loadMoreMessage();
                    } catch (Exception e) {
                        App.handleException(e);
                    }
                }
            }
        };

        ChatPanel() {
            messageGroup.space(4).grow().left();
            defaults().space(12);
            add(scrollPane).grow().colspan(2).row();
            add(textField).height(61).growX();
            add(UI.createImageButton("ic_send", new Callback() {
                @Override
                public void call() {
                    send();
                }
            })).size(64);
        }

        void clearMessages() {
            messageGroup.clearChildren();
        }

        /**
         * An older message goes on top without moving what is on screen; a new one goes below
         * and is scrolled into view. Own lines are coloured as in the chat box.
         */
        void addMessage(IMMessage message, boolean startOfList) {
            String color = message.getSenderId() == App.getCPlayer().getId() ? "[#80E9F6ff]" : "[#E9F680ff]";
            VisLabel label = new VisLabel(color + message.getSenderName() + "[]: " + message.getContent(), "m-medium");
            label.setWrap(true);
            float height = messageGroup.getHeight();
            if (startOfList) {
                messageGroup.addActorAt(0, label);
            } else {
                messageGroup.addActor(label);
            }
            messageGroup.layout();
            scrollPane.layout();
            if (startOfList) {
                scrollPane.setScrollY(scrollPane.getScrollY() + messageGroup.getHeight() - height);
            } else {
                scrollPane.scrollTo(label.getX(), label.getY(), label.getWidth(), label.getHeight());
            }
            scrollPane.updateVisualScroll();
        }
    }
}
