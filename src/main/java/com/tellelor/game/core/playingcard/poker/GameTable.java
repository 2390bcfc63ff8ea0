package com.tellelor.game.core.playingcard.poker;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.core.BetSlot;
import com.tellelor.game.core.BuyInDialog;
import com.tellelor.game.core.State;
import com.tellelor.game.core.Zone;
import com.tellelor.game.core.pc.PCCardSlot;
import com.tellelor.game.core.pc.PCTableSlot;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.Player;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Poker table: eight seats with two hole cards each, the board in the centre (line 0 folded
 * cards, line 1 community cards), each seat's bet as chips and the pot. RAISE asks for the amount
 * with a PokerBetDialog. Where the zone requires a buy-in, the client brings its stack to the table
 * with a BuyInDialog when it sits down, and plays from it.
 */
public class GameTable extends com.tellelor.game.core.playingcard.GameTable {
    private static final String[] PLACEMENTS = {"b", "br", "r", "tr", "t", "tl", "l", "bl"};
    // Seat centres as parts of the client size, in PLACEMENTS order; the client's own seat is left
    // of the command buttons.
    private static final float[] SEAT_X = {.4f, .8f, .92f, .8f, .5f, .2f, .08f, .2f};
    private static final float[] SEAT_Y = {.14f, .24f, .5f, .78f, .84f, .78f, .5f, .24f};

    private BetSlot pot;
    private PokerBetDialog betDialog;

    public GameTable(String name, Place place) {
        super(name, place);
    }

    @Override
    public void createUI() throws Exception {
        super.createUI();
        pot = new BetSlot(App.getCPlayer().getCurrency());
        ui.addActor(pot);
    }

    @Override
    protected PCCardSlot createCenterCardSlot() {
        PCCardSlot slot = new PokerCardSlot(cs, (byte) 2, true);
        slot.setPlacement("c");
        return slot;
    }

    @Override
    protected PCCardSlot createCardSlot(byte n) {
        return new PokerCardSlot(cs, (byte) 1, false);
    }

    @Override
    protected void layoutUI(boolean changingSize) throws Exception {
        super.layoutUI(changingSize);
        // Below the community cards, clear of the top seat's cards.
        pot.setPosition(App.clientHW, App.clientHH + 40 - cs.h, Align.center);
    }

    @Override
    public byte getNumberOfSlot() {
        return 8;
    }

    @Override
    public Map<Byte, String> getSlotPlacementByIndex() {
        Map<Byte, String> m = new LinkedHashMap<>();
        for (byte i = 0; i < PLACEMENTS.length; i++) {
            m.put(i, PLACEMENTS[i]);
        }
        return m;
    }

    @Override
    protected void applySlotPosition(PCTableSlot slot, String placement) {
        int i = Arrays.asList(PLACEMENTS).indexOf(placement);
        float x = App.clientWidth * SEAT_X[i];
        float y = App.clientHeight * SEAT_Y[i];
        slot.setPosition(x, y);
        // The bet lies on the way to the pot.
        slot.setBetPosition((App.clientHW - x) * 0.4f, (App.clientHH - y) * 0.4f);
    }

    @Override
    public void setCPlayerSlotId(byte slotId) {
        boolean sitting = getCPlayerSlotId() < 0 && slotId >= 0;
        super.setCPlayerSlotId(slotId);
        Zone zone = findZone();
        if (!sitting || !zone.buyInRequired) return;
        CPlayer cplayer = App.getCPlayer();
        int stake = zone.betAmts.get(cplayer.getTableBetAmtId());
        long balance = cplayer.getCurrency() == App.CURRENCY_CHIP ? cplayer.getChipBalance() : cplayer.getStarBalance();
        // BUY_IN: Long amount, Byte auto (brought again when the stack runs short).
        BuyInDialog.prompt(App.getString("ZONENAME." + zone.getId()), (byte) cplayer.getCurrency(), stake,
                (long) zone.minBet * stake, Math.min((long) zone.maxBet * stake, balance), new ArgCallback<BuyInDialog.Result>() {
            @Override
            public void call(BuyInDialog.Result result) throws Exception {
                OutboundMessage os = new OutboundMessage("BUY_IN");
                os.writeLong(result.amount);
                os.writeByte((byte) (result.auto ? 1 : 0));
                App.send(os, new DefaultResponseHandler(), true, true);
            }
        });
    }

    @Override
    protected String[] getVisibleCommandCodes() {
        return new String[] {"FOLD", "CHECK", "CALL", "RAISE", "ALL_IN"};
    }

    @Override
    public void updateStateButton() {
        super.updateStateButton();
        Map<String, Actor> buttons = getStateButtonByCommandCode();
        if (buttons == null || ui == null) return;
        // One row at the bottom right, in the order of getVisibleCommandCodes.
        String[] codes = getVisibleCommandCodes();
        float x = App.clientWidth - 16;
        for (int i = codes.length - 1; i >= 0; i--) {
            Actor button = buttons.get(codes[i]);
            if (button != null) {
                button.setSize(112, 56);
                button.setPosition(x, 16, Align.bottomRight);
                x -= button.getWidth() + 12;
            }
        }
    }

    @Override
    public void enterState(State state) {
        super.enterState(state);
        hideBetDialog();
    }

    /**
     * "pot" (slot -1) sets the pot, "fold" throws the seat's cards onto the centre, "band" names
     * the seat's hand, and "bet" with bit 4 of mask sends the seat's chips to the pot.
     */
    @Override
    protected void setPlayerAttr(byte slotId, String key, String value, byte mask) {
        PCTableSlot slot = getSlot(slotId);
        if ("pot".equals(key)) {
            pot.setBetAmount(Long.parseLong(value), null, 0.3f, 0.05f);
        } else if (slot == null) {
            super.setPlayerAttr(slotId, key, value, mask);
        } else if ("fold".equals(key)) {
            slot.getCardSlot().animateFold(getCenterCardSlot().getCardLine((byte) 0));
        } else if ("band".equals(key)) {
            ((PokerCardSlot) slot.getCardSlot()).setBandName(value);
        } else if ("bet".equals(key) && (mask & 4) != 0) {
            slot.betSlot.setBetAmount(0, pot.localToStageCoordinates(new Vector2()), 0.3f, 0.05f);
        } else {
            super.setPlayerAttr(slotId, key, value, mask);
        }
    }

    /**
     * RAISE sends Long amount, chosen between the stake and the balance the client's seat shows
     * (its stack) in steps of the stake. A second tap on RAISE puts the slider away and sends
     * nothing.
     */
    @Override
    public void fillBoardState(final OutboundMessage os, final Callback callback) throws Exception {
        if (!"RAISE".equals(os.getCommandCode())) {
            super.fillBoardState(os, callback);
            return;
        }
        if (hideBetDialog()) return;
        CPlayer cplayer = App.getCPlayer();
        int stake = findZone().betAmts.get(cplayer.getTableBetAmtId());
        Player seat = getSlot(getCPlayerSlotId()).getPlayer();
        long balance = cplayer.getCurrency() == App.CURRENCY_CHIP ? seat.getChipBalance() : seat.getStarBalance();
        betDialog = new PokerBetDialog(stake, stake, balance, stake, new ArgCallback<Long>() {
            @Override
            public void call(Long amount) throws Exception {
                hideBetDialog();
                os.writeLong(amount);
                callback.call();
            }
        });
        betDialog.setPosition(App.clientWidth - 130, 100);
        ui.addActor(betDialog);
    }

    private boolean hideBetDialog() {
        if (betDialog == null) return false;
        betDialog.remove();
        betDialog = null;
        return true;
    }

    @Override
    public String getGameName() {
        return "Poker";
    }
}
