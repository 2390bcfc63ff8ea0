/*
 * Customizes the shared playing-card table for Phom. It builds a pulsing border image once in
 * createUI and dims opponents' card lines when the local player's grade arrives. A HIGHLIGHT
 * network handler either puts that border on a card found by server id or recolours one line of an
 * opponent's slot. The table also places state buttons in a right-hand column above the card area,
 * picks button visuals per command code, and clears a slot's icon and status when a timed take or
 * eat turn starts. A level-1 HIGHLIGHT shows the border only after createUI has built it;
 * doCreateHandlers and destroyHandlers register and remove that handler as a pair.
 */
package com.tellelor.game.core.playingcard.phom;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.State;
import com.tellelor.game.core.StateCommand;
import com.tellelor.game.core.pc.PCCard;
import com.tellelor.game.core.pc.PCCardLine;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.place.Place;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.List;
import java.util.Map;

public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
    /**
     * Card that currently carries the highlight animation, kept so its animation can be removed
     * before a different card is highlighted.
     */
    private PCCard highlightedCard;
    private Actor highlightAnimation;

    public GameTable(String name, Place place) {
        super(name, place);
    }

    @Override
    public void createUI() throws Exception {
        super.createUI();
        highlightAnimation = new VisImage("card_border");
        // The border fades to half opacity and back, half a second each way, and loops with no
        // end.
        highlightAnimation.addAction(Actions.forever(Actions.sequence(Actions.alpha(0.5f, 0.5f), Actions.alpha(1, 0.5f))));
    }

    @Override
    protected void presentMyGrade(byte grade) {
        super.presentMyGrade(grade);
        // Only grade 1 adds the large grade icon to the centre card slot, but every grade then
        // dims the opponents' cards.
        switch (grade) {
            case 1:
                PCCardSlot centerCardSlot = getCenterCardSlot();
                if (centerCardSlot != null) centerCardSlot.setIcon("grade1_big", (byte) 0, false);
                break;
        }
        turnLightOff();
    }

    private void turnLightOff() {
        if (getSlots() == null) return;
        for (PCTableSlot slot : getSlots()) {
            if (slot.getId() == getCPlayerSlotId()) continue;
            int i = 0;
            for (PCCardLine line : slot.getCardSlot().getLines()) {
                if (i == 1) line.toFront();
                else line.setCardsColor(0.5f, 0.5f, 0.5f, 1);
                i++;
            }
        }
    }

    @Override
    public void loadBoardData(InboundMessage message, boolean isRejoin) throws Exception {
        super.loadBoardData(message, isRejoin);
        // After the base class loads the board, resetZIndex is called on every line of every slot,
        // which includes lines raised by turnLightOff.
        if (getSlots() == null) return;
        for (PCTableSlot slot : getSlots()) {
            for (PCCardLine line : slot.getCardSlot().getLines())
                line.resetZIndex();
        }
    }

    @Override
    protected void setPlayerAttr(byte slotId, String key, String value, byte mask) {
        if (key.equals("full_band")) {
            App.playSound("completed");
            // The completed-band attribute plays a sound and is forwarded with slot id -1
            // instead of the given id.
            slotId = -1;
        }
        super.setPlayerAttr(slotId, key, value, mask);
    }

    @Override
    public void setTurn(byte slotId, long turnDuration, long ownerDuration) {
        super.setTurn(slotId, turnDuration, ownerDuration);
        State state = getState();
        if (state == null) return;
        // In the take or eat state, the slot's card icon and status are cleared only when the turn
        // has a positive duration (turnDuration > 0).
        if ("take".equals(state.code) || "eat".equals(state.code)) {
            PCTableSlot slot = getSlot(slotId);
            if (slot == null) return;
            if (turnDuration > 0) {
                PCCardSlot cardSlot = slot.getCardSlot();
                if (cardSlot!=null) cardSlot.setIcon(null, (byte) 0, false);
                slot.setStatus(null);
            }
        }
    }

    @Override
    public Actor createStateButton(byte position, StateCommand command, Callback enabledCb, String templateVisual) {
        // TAKE gets its own square 57.6 text button with a localised label. The two band-drop
        // commands get fixed visuals, and any other command uses getStateButtonStyle(position,
        // null).
        if ("TAKE".equals(command.code)) {
            VisTextButton btnTake = App.createTextButton(App.getString("TAKE"), "ingame", enabledCb);
            btnTake.setSize(57.6f, 57.6f);
            return btnTake;
        } else if ("DROP_AVAILABLE_BAND".equals(command.code))
            return super.createStateButton(position, command, enabledCb, "btn_drop_available_band");
        else if ("DROP_BAND".equals(command.code))
            return super.createStateButton(position, command, enabledCb, "btn_drop_band");
        else
            return super.createStateButton(position, command, enabledCb, getStateButtonStyle(position, null));
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        Map<String, Actor> statusButtons = getStateButtonByCommandCode();
        if (statusButtons == null) return;
        // If either the button map or ui is missing, the positions set by the base class are left
        // as they are.
        if (ui == null) return;

        Actor button;

        button = statusButtons.get("TAKE");
        if (button != null) button.setPosition(App.clientHW, App.clientHH, Align.center);

        // REMOVE, DROP_AVAILABLE_BAND and EAT share one spot, and the first one present in that
        // order takes it. Its right edge is 10 px inside the screen and its bottom is at cs.h +
        // 42.
        button = statusButtons.get("REMOVE");
        if (button == null) button = statusButtons.get("DROP_AVAILABLE_BAND");
        if (button == null) button = statusButtons.get("EAT");
        if (button != null) {
            button.setSize(164, 57.6f);
            button.setPosition(App.clientWidth - 10, cs.h + 10 + 32, Align.bottomRight);
        }

        // Stacked one button height plus a 10 px gap above that spot: its bottom is at cs.h + 42 +
        // 57.6 + 10.
        button = statusButtons.get("DROP_BAND");
        if (button != null) {
            button.setSize(164, 57.6f);
            button.setPosition(App.clientWidth - 10, cs.h + 10 + 57.6f + 10 + 32, Align.bottomRight);
        }

        // SEND_CARD, or IGNORE if SEND_CARD is absent, sits left of the column, with its right
        // edge one button width plus a 10 px gap further left.
        button = statusButtons.get("SEND_CARD");
        if (button == null) button = statusButtons.get("IGNORE");
        if (button != null) {
            button.setSize(164, 57.6f);
            button.setPosition(App.clientWidth - 10 - 164 - 10, cs.h + 10 + 32, Align.bottomRight);
        }
    }


    @Override
    protected String[] getVisibleCommandCodes() {
        return new String[]{"SEND_CARD", "DROP_AVAILABLE_BAND", "DROP_BAND", "REMOVE", "TAKE", "EAT", "IGNORE"};
    }

    @Override
    public void doCreateHandlers() {
        super.doCreateHandlers();
        // Each message carries an id byte and then a level byte, and the id is read as a card or a
        // slot depending on the level.
        App.instance.ws.registerHandler("HIGHLIGHT", new RequestHandler() {
            @Override
            public void handle(String action, InboundMessage data) throws Exception {
                // levels 0/1 carry a card server id, levels 2/3 a slot id
                byte id = data.readByte();
                byte level = data.readByte();
                if (getSlots() == null) return;

                int i = 0;
                switch (level) {
                    case 0:
                    case 1:
                        byte cardId = CardUtil.idBySvrId.get(id).byteValue();
                        // Level 0 sets a null animation on the card and level 1 attaches the
                        // pulsing border. The search stops at the first slot that holds the card,
                        // and that card becomes highlightedCard either way.
                        i = level == 0 ? 1 : 0;
                        for (PCTableSlot tableSlot : getSlots()) {
                            PCCardSlot cardSlot = tableSlot.getCardSlot();
                            if (cardSlot == null) continue;
                            PCCard card = cardSlot.findCard(cardId);
                            if (card != null) {
                                if (highlightedCard != null)
                                    highlightedCard.removeAnimation();
                                card.setAnimation(i == 1 ? null : highlightAnimation, 7, 7);
                                highlightedCard = card;
                                return;
                            }
                        }
                        break;
                    case 2:
                    case 3:
                        if (id == getCPlayerSlotId()) return;
                        PCTableSlot slot = getSlot(id);
                        if (slot == null) return;

                        float brighten = level == 2 ? 0.5f : 1;
                        PCCardLine cardLine = slot.getCardSlot().getCardLine((byte) 3);
                        cardLine.setCardsColor(brighten, brighten, brighten, 1);
                        break;
                }
            }
        });
    }

    public void destroyHandlers() {
        super.destroyHandlers();
        App.instance.ws.unregisterHandler("HIGHLIGHT");
    }

    @Override
    protected void debug(List<String> argv) throws Exception {
        super.debug(argv);
        // The debug command "turnLightOff" runs the dimming directly, after the base class has
        // handled the arguments.
        switch (argv.get(0)) {
            case "turnLightOff":
                turnLightOff();
                break;
        }
    }

    @Override
    public String getGameName() {
        return "Phom";
    }
}
