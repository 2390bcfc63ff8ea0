package com.tellelor.game.core.playingcard;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.core.AbstractGameTable;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCCardSprite;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Playing-card table. Each seat has a card slot of four lines (0 hand, 1 laid bands, 2 extra, 3
 * discards) and the centre slot has two (0 pile, 1 played cards). The server sends the cards line
 * by line (loadBoardData) and per-player attributes (setPlayerAttr). The client's own hand takes
 * taps, which raise or lower a card, and drags, which move a card; card commands send the raised
 * cards.
 */
public class GameTable extends AbstractGameTable<PCTableSlot> {
    public PCCardSprite<PCCard> cs;
    private PCCardSlot centerCardSlot;
    private VisLabel tableAttrsLabel;

    public GameTable(String name, Place parent) {
        super(name, parent);
    }

    @Override
    public void createUI() throws Exception {
        // Built before the seats, which take their card sizes from it.
        cs = new PlayingCardSprite(App.getAtlas(), 1f, 1f, 0.7f, 0.5f);
        super.createUI();
        centerCardSlot = createCenterCardSlot();
        ui.addActor(centerCardSlot);
        tableAttrsLabel = new VisLabel("", "medium");
        ui.addActor(tableAttrsLabel);
    }

    protected PCCardSlot createCenterCardSlot() {
        PCCardSlot slot = new PCCardSlot(cs, (byte) 2, true);
        slot.setPlacement("c");
        // Placement "c" lays out only the pile; the played cards share its centre.
        slot.getCardLine((byte) 1).update(cs.hw * 5, 0, cs.hw + 16, 0, Align.center);
        return slot;
    }

    protected PCCardSlot createCardSlot(byte n) {
        return new PCCardSlot(cs, (byte) 4, false);
    }

    public PCCardSlot getCenterCardSlot() {
        return centerCardSlot;
    }

    @Override
    protected void layoutUI(boolean changingSize) throws Exception {
        super.layoutUI(changingSize);
        tableAttrsLabel.setPosition(16, App.clientHeight - 100);
    }

    @Override
    public byte getNumberOfSlot() {
        return 4;
    }

    /**
     * Placement by seat index counted from the client's own seat, which is drawn at the bottom.
     */
    public Map<Byte, String> getSlotPlacementByIndex() {
        Map<Byte, String> m = new LinkedHashMap<>();
        m.put((byte)0, "b");
        m.put((byte)1, "r");
        m.put((byte)2, "t");
        m.put((byte)3, "l");
        return m;
    }

    @Override
    public PCTableSlot createTableSlot(byte n) {
        final PCTableSlot slot = new PCTableSlot(n, createCardSlot(n));
        // A tap on the seated player, not on the cards, opens the profile.
        slot.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Player player = slot.getPlayer();
                if (player == null || !event.getTarget().isDescendantOf(player)) return;
                try {
                    new ShowProfileCallback(player.getPlayerId(), getCurrentGameId()).call();
                } catch (Exception e) {
                    App.handleException(e);
                }
            }
        });
        final PCCardLine hand = slot.getCardSlot().getCardLine((byte) 0);
        hand.addListener(new InputListener() {
            private PCCard card;
            private float downX;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (slot.getId() != getCPlayerSlotId() || !(event.getTarget() instanceof PCCard)) return false;
                card = (PCCard) event.getTarget();
                downX = x;
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // A tap raises or lowers the card; a drag puts it where the nearest card is.
                if (Math.abs(x - downX) < 16) {
                    cardTapped(hand, card);
                } else {
                    hand.changeCardIndex(card, hand.getCardIndex(hand.getCardAtPosition(x)));
                }
            }
        });
        return slot;
    }

    /**
     * A tap on a card of the client's own hand raises or lowers it.
     */
    protected void cardTapped(PCCardLine hand, PCCard card) {
        card.setState(card.getState() == PCCard.STATE_UP ? PCCard.STATE_CENTER : PCCard.STATE_UP);
    }

    @Override
    public void updateSlotPosition() {
        if (getSlots() == null) return;
        byte n = getNumberOfSlot();
        // A viewer sees seat 0 at the bottom.
        int base = Math.max(getCPlayerSlotId(), 0);
        Map<Byte, String> placements = getSlotPlacementByIndex();
        for (PCTableSlot slot : getSlots()) {
            String placement = placements.get((byte) ((slot.getId() - base + n) % n));
            slot.setPlacement(placement);
            applySlotPosition(slot, placement);
        }
        centerCardSlot.setPosition(App.clientHW, App.clientHH + 40);
    }

    protected void applySlotPosition(PCTableSlot slot, String placement) {
        switch (placement) {
            case "b":
                // The hand runs right of the avatar, its middle textHeight below the avatar's.
                slot.setPosition(Player.expectedHW + 16, cs.hh + Player.textHeight + 16);
                break;
            case "t":
                slot.setPosition(App.clientHW, App.clientHeight - Player.expectedHH - 48);
                break;
            case "l":
                slot.setPosition(Player.expectedHW + 16, App.clientHH + 64);
                break;
            default:
                slot.setPosition(App.clientWidth - Player.expectedHW - 16, App.clientHH + 64);
        }
    }

    @Override
    public void updateTableAttrs() {
        if (ui == null) return;
        CPlayer cplayer = App.getCPlayer();
        String text = StringUtil.formatMoney(findZone().betAmts.get(cplayer.getTableBetAmtId())) + " "
                + App.getString("MONEY_UNIT." + cplayer.getCurrency());
        Map<String, String> attrs = cplayer.getTableAttrs();
        if (attrs != null && attrs.get("formattedName") != null) {
            text = attrs.get("formattedName") + " - " + text;
        }
        tableAttrsLabel.setText(text);
        tableAttrsLabel.pack();
    }

    /**
     * Turn actions: their buttons show only while it is the client's turn.
     */
    protected String[] getVisibleCommandCodes() {
        return new String[0];
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        Map<String, Actor> buttons = getStateButtonByCommandCode();
        if (buttons == null) return;
        for (String code : getVisibleCommandCodes()) {
            Actor button = buttons.get(code);
            if (button != null) button.setVisible(isCPlayerTurn());
        }
    }

    @Override
    public void setTurn(byte slotId, long turnDuration, long ownerDuration) {
        super.setTurn(slotId, turnDuration, ownerDuration);
        updateStateButton();
    }

    /**
     * Slot -1 is the centre. An attribute with a value becomes the seat's badge (the chips for
     * "bet"); one without is an icon on the seat's cards. Bit 1 of mask picks the icon's
     * animation, bit 2 keeps a seat icon until the next one.
     */
    protected void setPlayerAttr(byte slotId, String key, String value, byte mask) {
        if (slotId < 0) {
            if (centerCardSlot != null) centerCardSlot.setIcon(key, (byte) (mask & 1), false);
            return;
        }
        PCTableSlot slot = getSlot(slotId);
        if (slot == null) return;
        if (value != null && !value.isEmpty()) slot.setAttr(key, value, "", "");
        else slot.getCardSlot().setIcon(key, (byte) (mask & 1), (mask & 2) != 0);
    }

    /**
     * The client's own hand, or null when it has no seat.
     */
    protected PCCardLine getHand() {
        PCTableSlot slot = getSlot(getCPlayerSlotId());
        return slot == null ? null : slot.getCardSlot().getCardLine((byte) 0);
    }

    /**
     * The cards a card command sends: the raised cards of the hand, in hand order.
     */
    protected List<PCCard> getSelectedCards() {
        List<PCCard> cards = new LinkedList<>();
        PCCardLine hand = getHand();
        if (hand != null) {
            for (PCCard card : hand.getCards()) {
                if (card.getState() == PCCard.STATE_UP) cards.add(card);
            }
        }
        return cards;
    }

    /**
     * Body of a card command: Byte count, then the server id of each card.
     */
    @Override
    public void fillBoardState(OutboundMessage os, Callback callback) throws Exception {
        List<PCCard> cards = getSelectedCards();
        os.writeByte((byte) cards.size());
        for (PCCard card : cards) {
            os.writeByte(CardUtil.svrIdById.get(card.getId()));
        }
        super.fillBoardState(os, callback);
    }

    /**
     * Board block: Byte line count, then per line Byte slot id (-1 the centre), Byte line index,
     * Byte card count and the server ids (-1 face down). A listed line holds exactly these cards
     * afterwards, other lines keep theirs. A first load (changing false) clears the table and lays
     * the cards down; a change moves each card from where it is shown: a known id from anywhere,
     * a face-down card from its own line, any other card from a line that loses cards or, when
     * none does, from the centre.
     */
    @Override
    public void loadBoardData(InboundMessage is, boolean changing) throws Exception {
        byte lineCount = is.readByte();
        PCCardLine[] lines = new PCCardLine[lineCount];
        byte[][] ids = new byte[lineCount][];
        for (byte i = 0; i < lineCount; i++) {
            byte slotId = is.readByte();
            byte lineIndex = is.readByte();
            byte[] svrIds = new byte[is.readByte()];
            for (int j = 0; j < svrIds.length; j++) {
                svrIds[j] = is.readByte();
            }
            PCTableSlot slot = getSlot(slotId);
            PCCardSlot cardSlot = slotId < 0 ? centerCardSlot : slot == null ? null : slot.getCardSlot();
            lines[i] = cardSlot == null ? null : cardSlot.getCardLine(lineIndex);
            ids[i] = CardUtil.svrIdsToIds(svrIds);
        }
        if (getSlots() == null) return;
        if (!changing) {
            centerCardSlot.clearCards();
            for (PCTableSlot slot : getSlots()) {
                slot.getCardSlot().clearCards();
            }
            for (byte i = 0; i < lineCount; i++) {
                if (lines[i] != null) lines[i].setCardIds(ids[i], false, false);
            }
            return;
        }

        PCCard[][] cards = new PCCard[lineCount][];
        Set<PCCard> claimed = new HashSet<>();
        for (byte i = 0; i < lineCount; i++) {
            cards[i] = new PCCard[ids[i].length];
            if (lines[i] == null) continue;
            for (int j = 0; j < ids[i].length; j++) {
                PCCard card = ids[i][j] >= 0 ? findCard(ids[i][j]) : null;
                if (card != null && claimed.add(card)) cards[i][j] = card;
            }
        }
        for (byte i = 0; i < lineCount; i++) {
            for (int j = 0; lines[i] != null && j < ids[i].length; j++) {
                if (cards[i][j] == null && ids[i][j] < 0) cards[i][j] = takeCard(lines[i], claimed);
            }
        }
        for (byte i = 0; i < lineCount; i++) {
            for (int j = 0; lines[i] != null && j < ids[i].length; j++) {
                for (byte k = 0; cards[i][j] == null && k < lineCount; k++) {
                    if (k != i && lines[k] != null) cards[i][j] = takeCard(lines[k], claimed);
                }
                if (cards[i][j] == null) cards[i][j] = takeCard(lines[i], claimed);
                if (cards[i][j] == null) {
                    cards[i][j] = cs.createCard(ids[i][j], false);
                    centerCardSlot.addActor(cards[i][j]);
                }
            }
        }

        Set<PCCardLine> changed = new HashSet<>();
        for (byte i = 0; i < lineCount; i++) {
            if (lines[i] == null) continue;
            changed.add(lines[i]);
            for (PCCard card : new ArrayList<>(lines[i].getCards())) {
                if (!claimed.contains(card)) lines[i].removeCard(card, false);
            }
        }
        for (byte i = 0; i < lineCount; i++) {
            for (int j = 0; lines[i] != null && j < ids[i].length; j++) {
                PCCard card = cards[i][j];
                if (card.getParent() != lines[i]) {
                    if (card.getParent() instanceof PCCardLine) changed.add((PCCardLine) card.getParent());
                    // A raised card leaving the hand comes down first.
                    if (card.getState() != PCCard.STATE_CENTER) card.setState(PCCard.STATE_CENTER);
                }
                lines[i].addCard(card, -1, false);
                card.changeFace(ids[i][j], ids[i][j] >= 0, true);
            }
        }
        for (PCCardLine line : changed) {
            line.alignElements(true);
        }
    }

    private PCCard findCard(byte id) {
        PCCard card = centerCardSlot.findCard(id);
        for (PCTableSlot slot : getSlots()) {
            if (card == null) card = slot.getCardSlot().findCard(id);
        }
        return card;
    }

    private PCCard takeCard(PCCardLine line, Set<PCCard> claimed) {
        for (PCCard card : line.getCards()) {
            if (claimed.add(card)) return card;
        }
        return null;
    }

    @Override
    public void doCreateHandlers() {
        super.doCreateHandlers();
        App.instance.ws.registerHandler("BOARD", new RequestHandler() {
            @Override
            public void handle(String cmd, InboundMessage is) throws Exception {
                loadBoardData(is, true);
            }
        });
        App.instance.ws.registerHandler("SET_PLAYER_ATTR", new RequestHandler() {
            @Override
            public void handle(String cmd, InboundMessage is) throws Exception {
                setPlayerAttr(is.readByte(), is.readAscii(), is.readString(), is.readByte());
            }
        });
    }

    @Override
    public void destroyHandlers() {
        super.destroyHandlers();
        App.instance.ws.unregisterHandler("BOARD");
        App.instance.ws.unregisterHandler("SET_PLAYER_ATTR");
    }
}
