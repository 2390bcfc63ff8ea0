/*
 * Fetches side-bet data from the server and shows it in a dialog where the current player can bet
 * on other players. The static show() sends SIDE_BET.GET_DATA and, in the response, hides any open
 * instance and builds a new one whose constructor parses the message into records and an optional
 * countdown bar. createUI lays out one player card and one stats table per record. show(Stage)
 * registers a SIDE_BET.CREATED handler that updates amount labels found by name, and hide()
 * unregisters it, clears the static instance and closes any open bet prompt.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.RequestHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.Player;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;

import java.util.LinkedList;

public class SideBetDialog extends AppDialog {

    /**
     * The dialog currently open, or null; the static show() replaces it, hide() clears it, and the
     * countdown checks it so that an old countdown cannot hide a newer dialog.
     */
    private static SideBetDialog instance;

    /**
     * One bettable player as parsed from the server message, in the field order the constructor
     * reads.
     */
    static class SideBetRecord {
        public long playerId;
        public long chipBalance;
        public long starBalance;
        public byte level;
        public long score;
        public long totalBetAmount;
        public long myBetAmount;
        /**
         * The part of myBetAmount that was committed; the rest is shown as refunded once betting
         * has closed.
         */
        public long myCommittedBetAmount;
        public String fullName;
        public String avatar;
        public short avatarId;
    }

    /**
     * Sent as an integer in hundredths, so 250 becomes 2.5.
     */
    private final float rate;
    private final LinkedList<SideBetRecord> sideBetRecords = new LinkedList<>();
    private BetDialog betDialog;
    /**
     * A negative value means betting is closed: no countdown is created, and each row shows
     * committed and refunded amounts instead of a bet button.
     */
    private byte remainSeconds;
    private AbstractCountdown countdown;

    private SideBetDialog(InboundMessage in) throws Exception {
        super(App.getString("SIDE_BET.TITLE"), true);
        rate = in.readInt() / 100f;
        remainSeconds = in.readByte();
        // The count is a signed byte; a count of zero or below adds no records.
        for (byte i = in.readByte(); i > 0; i--) {
            SideBetRecord record = new SideBetRecord();
            record.playerId = in.readLong();
            record.fullName = in.readString();
            record.avatar = in.readAscii();
            record.avatarId = in.readShort();
            record.chipBalance = in.readLong();
            record.starBalance = in.readLong();
            record.score = in.readLong();
            record.level = in.readByte();
            record.totalBetAmount = in.readLong();
            record.myBetAmount = in.readLong();
            record.myCommittedBetAmount = in.readLong();
            sideBetRecords.add(record);
        }
        if (remainSeconds >= 0) {
            // Seconds become milliseconds, so 30 gives a duration of 30000.
            countdown = new AbstractCountdown(remainSeconds * 1000) {

                private final Drawable before = App.getDrawable("progress_before");
                private final Drawable after = App.getDrawable("progress_after");
                // Set once the bar reaches zero so that onFinished runs only once.
                private boolean finished = false;

                @Override
                public void draw(Batch batch, float parentAlpha) {
                    float rate = 0;
                    if (!finished) {
                        long passed = getPassed();
                        if (passed >= duration) {
                            rate = 0;
                        } else {
                            // With duration 30000 and 12000 ms passed, rate is 18000 / 30000 =
                            // 0.6.
                            rate = (float) (duration - passed) / duration;
                        }
                        if (rate == 0) {
                            finished = true;
                            onFinished();
                        }
                    }
                    // The 8-pixel margins keep both parts visible: at width 216 and rate 0.6 the
                    // split is at 0.6 * 200 + 8 = 128; at rate 0 it is at 8.
                    float bw = rate * (getWidth() - 8 * 2) + 8;
                    before.draw(batch, getX(), getY(), bw, getHeight());
                    after.draw(batch, getX() + bw, getY(), getWidth() - bw, getHeight());
                }

                public void onFinished() {
                    // Only the dialog still registered as the instance hides itself.
                    if (instance == SideBetDialog.this) {
                        SideBetDialog.this.hide();
                    }
                }
            };
        }
    }

    @Override
    protected void createUI(Table contentTable) {
        Table table;
        getButtonsTable().pad(0f);
        contentTable.pad(20f, 52f, 32f, 52f);
        int styleNo = 0;
        // With more than two records the rows go into a separate table that is later wrapped in a
        // scroll pane (style 1); otherwise they go straight into the content table.
        if (sideBetRecords.size() > 2) {
            table = new Table();
            styleNo = 1;
        } else {
            table = contentTable;
        }
        table.defaults().space(12f);

        // Each record adds two cells, a player card and a stats table, and ends its row.
        for (final SideBetRecord record : sideBetRecords) {
            Player player = new Player(record.playerId, record.fullName, true, Player.determineAvatar(record.avatar,
                    record.avatarId), record.score, record.level, record.chipBalance, record.starBalance, false);
            Zone zone = UI.currentPlace == null ? null : UI.currentPlace.findZone();
            // The zone id is passed only when the current place has a zone; otherwise null.
            UI.addClickCallback(player, new ShowProfileCallback(record.playerId, zone == null ? null : zone.getId()));
            Table t = new Table().padBottom(32f).padTop(-16f);
            t.background(((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(0x43A6AC33)));
            t.add(player);
            table.add(t).width(200f);
            t = new Table();

            t.defaults().space(8f);

            addCaptionLabel(t, "SIDE_BET.TOTAL_BET");
            // The names "total" + id and "myBet" + id are what the SIDE_BET.CREATED handler looks
            // up, so they must stay in sync with it.
            addValueLabel(t, "total" + record.playerId, record.totalBetAmount);
            t.row();
            addCaptionLabel(t, "SIDE_BET.CPLAYER_BET");
            addValueLabel(t, "myBet" + record.playerId, record.myBetAmount);
            t.row();
            if (remainSeconds < 0) {
                addCaptionLabel(t, "SIDE_BET.COMMITTED_BET");
                addValueLabel(t, "commitedBet" + record.playerId, record.myCommittedBetAmount, 0xFFFF44FF);
                t.row();
                addCaptionLabel(t, "SIDE_BET.REFUNDED_BET");
                // Refunded is the placed bet minus the committed part, e.g. 500 - 300 = 200.
                addValueLabel(t, "refundedBet" + record.playerId, record.myBetAmount - record.myCommittedBetAmount);
            } else {
                t.add(UI.createTextButton(App.getString("SIDE_BET.BET"), "btn_red", new Callback() {
                    @Override
                    public void call() {
                        ArgCallback<Long> callback = new ArgCallback<Long>() {
                            @Override
                            public void call(Long amount) throws Exception {
                                // An empty or non-positive amount sends nothing.
                                if (amount == null || amount <= 0) return;
                                OutboundMessage message = new OutboundMessage("SIDE_BET.BET");
                                message.writeLong(record.playerId);
                                message.writeLong(amount);
                                App.send(message, new DefaultResponseHandler(), true, true);
                            }
                        };
                        // Only one bet prompt is kept open; a new click closes the previous one.
                        if (betDialog != null) betDialog.hide();
                        betDialog = BetDialog.prompt(
                                App.getString("SIDE_BET.AMOUNT"), 0, 0, (int) App.getCPlayer().getChipBalance(), 1000, callback);
                    }
                })).height(60f).fill().padTop(12f).colspan(2);
            }

            table.add(t).padLeft(12f).row();
        }

        switch (styleNo) {
            case 1:
                table.pack();
                // The scroll pane is as wide as the packed table, and its height depends on
                // orientation.
                contentTable.add(new VisScrollPane(table)).size(table.getWidth(), App.landscapeMode ? 420f : 520f);
                break;
        }

        // With the scroll pane the countdown goes on a new row; otherwise the last record row is
        // already closed and the bar spans both columns.
        if (countdown != null) {
            if (sideBetRecords.size() > 2) {
                contentTable.row();
            }
            Cell cell = contentTable.add(countdown).height(20f).padTop(6f).growX();
            if (sideBetRecords.size() <= 2) {
                cell.colspan(2);
            }
        }
    }

    private void addCaptionLabel(Table t, String key) {
        t.add(new VisLabel(App.getString(key))).growX();
    }

    /**
     * The raw amount is stored as the user object so that later updates can add to it without
     * parsing the formatted text.
     */
    private VisLabel addValueLabel(Table t, String name, long amount) {
        VisLabel valueLabel = new VisLabel(StringUtil.formatMoney(amount));
        valueLabel.setName(name);
        valueLabel.setUserObject(amount);
        valueLabel.setAlignment(Align.right);
        t.add(valueLabel).width(56f);
        return valueLabel;
    }

    private void addValueLabel(Table t, String name, long amount, int color) {
        // Tints the label through libGDX Color.set(int), which reads the value as RGBA8888.
        addValueLabel(t, name, amount).getColor().set(color);
    }

    @Override
    public VisDialog show(Stage stage) {
        // The message gives the bettor, the player bet on and the amount. Each bet raises the
        // total label, and only the current player's own bets raise the myBet label. Labels that
        // are not found are skipped.
        App.instance.ws.registerHandler("SIDE_BET.CREATED", new RequestHandler() {
            @Override
            public void handle(String unit, InboundMessage in) throws Exception {
                long playerId = in.readLong();
                long betPlayerId = in.readLong();
                long betAmount = in.readLong();
                VisLabel label = findActor("total" + betPlayerId);
                if (label != null) {
                    long totalBetAmount = (long) label.getUserObject();
                    // A total of 1000 plus a bet of 250 stores and shows 1250.
                    label.setUserObject(totalBetAmount += betAmount);
                    label.setText(StringUtil.formatMoney(totalBetAmount));
                }
                if (playerId != App.getCPlayer().getId()) return;
                label = findActor("myBet" + betPlayerId);
                if (label != null) {
                    long myBetAmount = (long) label.getUserObject();
                    label.setUserObject(myBetAmount += betAmount);
                    label.setText(StringUtil.formatMoney(myBetAmount));
                }
            }
        });
        return super.show(stage);
    }

    @Override
    public void hide() {
        // Removing the handler here keeps later SIDE_BET.CREATED messages from reaching a closed
        // dialog.
        App.instance.ws.unregisterHandler("SIDE_BET.CREATED");
        instance = null;
        if (betDialog != null) {
            betDialog.hide();
        }
        super.hide();
    }

    /**
     * Entry point: the dialog is built only after the server answers, so it always shows fresh
     * data.
     */
    public static void show() {
        App.send(new OutboundMessage("SIDE_BET.GET_DATA"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage in) throws Exception {
                // Hiding the old dialog first unregisters its handler before the new dialog
                // registers its own.
                if (instance != null) {
                    instance.hide();
                }
                instance = new SideBetDialog(in);
                App.showDialog(instance);
            }
        }, true, true);
    }
}
