/*
 * Runs a draggable mini-poker slot dialog with three bet amounts; the chosen bet is kept in the
 * "mini_poker" preferences. Pulling the spin lever debits the star balance locally and sends
 * MINI_POKER.SPIN. The reply's cards drive the reels, and pot and win effects are shown 2.5
 * seconds later. The pot is re-requested when the bet changes and at most every 5 seconds while
 * the dialog and all its ancestors are visible. With auto spin checked, each reel stop schedules
 * the next spin after spinExtraDuration, which the last spin reply set; lastRetrievePotAmountTime
 * is shared by the poll and the spin reply so an older pot value does not overwrite a newer one.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMiniPokerHelpCallback;
import com.tellelor.game.callback.ShowMiniPokerRemoteDataCallback;
import com.tellelor.game.core.playingcard.CardUtil;
import com.tellelor.game.core.playingcard.PlayingCardSprite;
import com.tellelor.game.core.slot.SlotMachine;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.NakedDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * The constructor only builds and positions widgets; layoutUI adds them to the dialog, and
 * addToRoot with false makes an actor ignore touches.
 */
public class MiniPokerDialog extends NakedDialog {
    /**
     * Card drawables shared by the slot machine and the help callback; element 0 sets the reel
     * spacing in the constructor.
     */
    public Drawable[] cardSymbols;
    /**
     * Owned by this dialog and disposed in setStage when the dialog leaves its stage.
     */
    private Texture texture;

    private VisImage bg;
    private SlotMachine slotMachine;
    private Button[] betAmountButtons;
    private ButtonGroup betAmountButtonGroup;
    private AnimatedNumberLabel potAmountLabel;
    private Button historyButton;
    private Button listJarBreakLogButton;
    private Button helpButton;
    private VisCheckBox autoSpinCheckBox;
    /**
     * Gap between the lever handle and the spin button, used both for the rest position and for
     * the pull-down distance.
     */
    private int btnSpinHandlerPadding;
    private VisImage btnSpinHandler;
    private VisImageButton spinButton;
    private Button closeButton;

    /**
     * Epoch milliseconds of the last pot request or spin-driven pot update; starting at 0 lets the
     * first poll run at once.
     */
    private long lastRetrievePotAmountTime;

    /**
     * Seconds to wait after the reels stop before the next auto spin, written by each spin reply
     * before its reels start.
     */
    private float spinExtraDuration;

    /**
     * Shared by the spin button and autoSpin; the two guards block a second pull while the 0.4
     * second lever animation runs or the reels are turning.
     */
    private Callback spinCallback = new Callback() {
        @Override
        public void call() {
            if (spinButton.hasActions())
                return;

            if (slotMachine.isSpinning())
                return;

            float spinButtonX = spinButton.getX();
            // Example with the handle at 100 high, origin y 20 and padding 8: the button drops to
            // its y minus half its height minus (100 - 20 + 8) * 2 = 176.
            float spinButtonBeginY = spinButton.getY() - spinButton.getHeight() / 2 - (btnSpinHandler.getHeight() - btnSpinHandler.getOriginY() + btnSpinHandlerPadding) * 2;

            // A y scale of -1 flips the handle about its origin (10, 20) so it points down, then
            // restores it; 0.15 + 0.25 seconds matches the button's own timing.
            btnSpinHandler.addAction(Actions.sequence(
                    Actions.scaleTo(1, -1, 0.15f, Interpolation.sineIn),
                    Actions.scaleTo(1, 1, 0.25f)
            ));

            // The request is sent only when the button reaches the bottom, then the button rises
            // to y -16 over 0.25 seconds.
            spinButton.addAction(Actions.sequence(
                    Actions.moveTo(spinButtonX, spinButtonBeginY, 0.15f, Interpolation.sineIn),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Keeps a failure in spin, such as a send error, from escaping the
                            // actor's action update.
                            try {
                                spin();
                            } catch (Exception e) {
                                App.handleException(e);
                            }
                        }
                    }),
                    Actions.moveTo(spinButtonX, -16, 0.25f)
            ));
        }
    };

    /**
     * Reads the stored bet, defaulting to 100, before the checkboxes are built so the matching one
     * can be checked.
     */
    public MiniPokerDialog() {
        super();

        Preferences preferences = getPreferences();
        int betAmount = preferences.getInteger("betAmount", 100);

        PlayingCardSprite symbolsSpriteSheet = new PlayingCardSprite(App.getAtlas(), 1f, 1f, 1f, 1f);
        cardSymbols = symbolsSpriteSheet.getDrawables();
        // Reels show symbols at 0.7 scale, so a symbol 100 wide gives hSpace 70 + 8 = 78 and a
        // height of 100 gives vSpace 70.
        int hSpace = Math.round(cardSymbols[0].getMinWidth() * 0.7f) + 8;
        int vSpace = Math.round(cardSymbols[0].getMinHeight() * 0.7f);

        texture = App.loadInternalTexture("bg_minipoker");
        bg = new VisImage(texture);
        // The background is the drag handle for the whole dialog; the runnable passed here brings
        // the dialog to the front.
        App.applyDragHandler(bg, this, new Runnable() {
            @Override
            public void run() {
                toFront();
            }
        }, null);
        bg.setPosition(0, 0, Align.center);

        // When the reels stop, the overridden hook chains the next auto spin; errors are only
        // printed so the stop handling still completes.
        slotMachine = new SlotMachine(cardSymbols, 5, 0.7f, 1, hSpace, vSpace) {
            @Override
            protected void spinningChanged() {
                super.spinningChanged();
                if (!isSpinning()) {
                    try {
                        autoSpin(spinExtraDuration);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        slotMachine.pack();
        slotMachine.setPosition(-32.5f, -72, Align.center);

        // The array size follows getBetAmountValues, but the positioning below fixes three buttons
        // at indices 0 to 2.
        betAmountButtons = new Button[getBetAmountValues().length];
        betAmountButtonGroup = new ButtonGroup();

        VisCheckBox.VisCheckBoxStyle checkBoxStyle = new VisCheckBox.VisCheckBoxStyle();
        checkBoxStyle.up = App.getDrawable("btn_white_gray");
        checkBoxStyle.checked = App.getDrawable("btn_amount_blue");
        checkBoxStyle.font = VisUI.getSkin().getFont("b-medium");
        checkBoxStyle.fontColor = Color.BLACK;
        checkBoxStyle.checkedFontColor = Color.WHITE;
        // The group allows one checked button; with its default minimum of one, the first box
        // added starts checked, so a stored bet that matches no option leaves 100 selected.
        for (int i = 0; i < betAmountButtons.length; i++) {
            final int optionAmount = getBetAmountValues()[i];
            VisCheckBox checkBox = new VisCheckBox(StringUtil.formatMoney(optionAmount), checkBoxStyle);
            // The user object carries the amount, and every reader gets the bet from the group's
            // checked button through it.
            checkBox.setUserObject(optionAmount);
            UI.addClickCallback(checkBox, new Callback() {
                @Override
                public void call() {
                    int betAmount = (Integer) betAmountButtonGroup.getChecked().getUserObject();
                    Preferences preferences = getPreferences();
                    // Saves the new bet for the next time the dialog opens, then refreshes the
                    // pot, which differs per bet.
                    preferences.putInteger("betAmount", betAmount);
                    preferences.flush();

                    retrievePotAmount();
                }
            });
            checkBox.setSize(137, 55);
            betAmountButtonGroup.add(checkBox);
            betAmountButtons[i] = checkBox;
            if (optionAmount == betAmount)
                checkBox.setChecked(true);
        }

        // The three bet buttons sit 158 apart on one row at y -200.
        betAmountButtons[0].setPosition(-178, -200, Align.center);
        betAmountButtons[1].setPosition(-20, -200, Align.center);
        betAmountButtons[2].setPosition(138, -200, Align.center);

        potAmountLabel = new AnimatedNumberLabel(0, "b-x-large");
        potAmountLabel.setSize(240, 36);
        potAmountLabel.setPosition(-20, 54, Align.center);
        potAmountLabel.setColor(Color.YELLOW);
        potAmountLabel.setAlignment(Align.center);

        // Puts the side buttons 32 to the left of the background's left edge.
        float buttonX = -bg.getWidth() / 2 - 32;

        historyButton = createFunctionalButton("ic_history", buttonX, -76, new ShowMiniPokerRemoteDataCallback(this, "LIST_HISTORY"));
        listJarBreakLogButton = createFunctionalButton("ic_trophy", buttonX, -12, new ShowMiniPokerRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        helpButton = createFunctionalButton("ic_help", buttonX, -140, new ShowMiniPokerHelpCallback(cardSymbols));

        autoSpinCheckBox = new VisCheckBox("");
        autoSpinCheckBox.setSize(64, 52);
        autoSpinCheckBox.setPosition(294, -200, Align.center);
        VisLabel autoSpinLabel = new VisLabel(App.getString("SLOT.AUTO_SPIN"), "b-tiny");
        autoSpinLabel.setAlignment(Align.center);
        // The label is a child of the checkbox, centered under it 8 below its bottom edge.
        autoSpinLabel.setPosition(autoSpinCheckBox.getWidth() / 2, -8, Align.center);
        autoSpinCheckBox.addActor(autoSpinLabel);
        UI.addClickCallback(autoSpinCheckBox, new Callback() {
            @Override
            public void call() {
                // Checking the box starts a spin right away and locks the bet and spin buttons.
                // Unchecking it schedules nothing, so the chain stops after the current spin.
                updateButtonsState();
                autoSpin(0);
            }
        });

        // Must be set before spinButton is placed below, since its rest y uses this value.
        btnSpinHandlerPadding = 8;

        Drawable btnSpinDrawable = App.getDrawable("spin_button");
        Drawable spinHandleDrawable = App.getDrawable("spin_handler");

        spinButton = new VisImageButton(btnSpinDrawable);
        spinButton.setSize(btnSpinDrawable.getMinWidth(), btnSpinDrawable.getMinHeight());
        UI.addClickCallback(spinButton, spinCallback);
        // Rest position: the handle's center y -52 plus half the handle height plus the padding,
        // so the button sits just above the handle.
        spinButton.setPosition(292, -52 + spinHandleDrawable.getMinHeight() / 2 + btnSpinHandlerPadding, Align.center);

        btnSpinHandler = new VisImage(spinHandleDrawable);
        btnSpinHandler.setPosition(292, -52, Align.center);
        btnSpinHandler.setSize(20, 100);
        // Pivot for the vertical flip in spinCallback.
        btnSpinHandler.setOrigin(10, 20);

        closeButton = UI.createCirclePurpleButton("ic_close", new Callback() {
            @Override
            public void call() {
                hide();
            }
        });
        closeButton.setPosition(280, bg.getHeight() / 2 - 150, Align.center);

        // Endless poll: every 5 seconds it requests the pot, unless a request or spin update
        // happened in the last 5 seconds.
        addAction(Actions.forever(Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5 * 1000)
                            return;

                        Group group = MiniPokerDialog.this;
                        // Walks up the parent chain so a hidden dialog or a hidden ancestor stops
                        // polling.
                        while (group != null) {
                            if (!group.isVisible())
                                return;

                            group = group.getParent();
                        }

                        retrievePotAmount();
                    }
                }),
                Actions.delay(5)
        )));
    }

    /**
     * Must not run while the reels turn; balance check, local debit, request and reel start happen
     * in that order.
     */
    private void spin() throws Exception {
        if (slotMachine.isSpinning())
            return;

        final CPlayer cPlayer = App.getCPlayer();

        final int betAmount = (Integer) betAmountButtonGroup.getChecked().getUserObject();
        // With too few stars it shows a message and unchecks auto spin so no further spin is
        // scheduled, then re-enables the bet and spin buttons.
        if (cPlayer.getStarAvailableBalance() < betAmount) {
            String starName = App.getString("STAR");
            String message = App.getString("SLOT.BALANCE_NOT_ENOUGH");
            message = StringUtil.replaceAll(message, "$currency$", starName);
            displayMessage(message);

            autoSpinCheckBox.setChecked(false);
            updateButtonsState();

            return;
        }

        // The debit is applied before any reply, so a rapid next spin already sees the lower
        // balance.
        cPlayer.setStarBalance(cPlayer.getStarBalance() - betAmount);

        // Spin request layout: currency byte first, then the bet as an int.
        OutboundMessage m = new OutboundMessage("MINI_POKER.SPIN");
        m.writeByte((byte) App.CURRENCY_STAR);
        m.writeInt(betAmount);
        App.send(m, new ResponseProcessor() {
            @Override
            public void process(InboundMessage m) throws Exception {
                // Reply fields are read in a fixed order: card ids, band, an int that is skipped,
                // win, pot, and a jar-break flag where 1 means true.
                final byte[] cardSvrIds = m.readBytes();
                final byte band = m.readByte();
                m.readInt();
                final long winAmount = m.readLong();
                final long potAmount = m.readLong();
                final boolean jarBreak = m.readByte() == 1;
                // A win of 500 delays the next auto spin 2.5 seconds after the reels stop; no win
                // delays it 1 second.
                spinExtraDuration = winAmount > 0 ? 2.5f : 1f;

                // If a poll or bet change happens during the 2.5 second wait, the timestamp
                // differs and this reply's older pot value is dropped.
                final long spinRetrievePotAmountTime = lastRetrievePotAmountTime;
                App.schedule(new Callback() {
                    @Override
                    public void call() {
                        if (lastRetrievePotAmountTime == spinRetrievePotAmountTime) {
                            potAmountLabel.setValue(potAmount);
                            // Refreshing the timestamp also pushes the next poll 5 seconds later.
                            lastRetrievePotAmountTime = System.currentTimeMillis();
                        }

                        if (winAmount > 0) {
                            // Jar break shows a light ray turning once every 3 seconds, the jar
                            // and the win; it scales in over 1.5 seconds, holds 2 and scales out
                            // over 1.5 before removal.
                            if (jarBreak) {
                                Group g = new Group();

                                VisImage lightRay = new VisImage(App.getDrawable("hs_light_ray"));
                                lightRay.setPosition(0, 0, Align.center);
                                lightRay.addAction(Actions.forever(Actions.rotateBy(360, 3)));
                                lightRay.setOrigin(Align.center);
                                g.addActor(lightRay);

                                VisImage bgImg = new VisImage(App.getDrawable("break_jar"));
                                bgImg.setOrigin(Align.center);
                                bgImg.setPosition(0, 0, Align.center);
                                g.addActor(bgImg);

                                Label.LabelStyle winAmountStyle = new Label.LabelStyle();
                                winAmountStyle.font = VisUI.getSkin().getFont("font-robo-48-fire");
                                VisLabel winAmountLabel = new VisLabel("+" + StringUtil.formatLongMoney(winAmount), winAmountStyle);
                                winAmountLabel.setPosition(0, -100, Align.center);
                                g.addActor(winAmountLabel);

                                g.setPosition(0, -50, Align.center);
                                g.addAction(Actions.sequence(
                                        Actions.scaleTo(0, 0),
                                        Actions.scaleTo(1, 1, 1.5f),
                                        Actions.delay(2),
                                        Actions.scaleTo(0, 0, 1.5f),
                                        Actions.removeActor()
                                ));

                                addToRoot(g, false);
                            } else {
                                // The drawable name ends with the band byte from the reply; the
                                // image floats up 48 over 2 seconds and is removed.
                                VisImage bandImage = new VisImage(App.getDrawable("poker_band@" + band));
                                bandImage.setOrigin(Align.center);
                                bandImage.setPosition(0, 8, Align.center);
                                bandImage.addAction(Actions.sequence(
                                        Actions.moveBy(0, 48, 2f),
                                        Actions.removeActor()
                                ));

                                addToRoot(bandImage, false);

                                displayMessage("+" + StringUtil.formatMoney(winAmount));
                            }
                        }
                    }
                }, 2.5f);

                // Server card ids are mapped to local ids, and each reel gets a one-symbol array
                // holding its card.
                byte[] playingCardIds = CardUtil.svrIdsToIds(cardSvrIds);
                byte[][] symbols = new byte[playingCardIds.length][];
                for (int i = 0; i < symbols.length; ++i)
                    symbols[i] = new byte[]{playingCardIds[i]};

                slotMachine.spin(12, 40, 0.2f, symbols);
            }
        }, true, true);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);

        if (stage == null) {
            // Removing the dialog from its stage frees the background texture.
            texture.dispose();
        }
    }

    @Override
    public void resize(boolean recreate) {
        super.resize(recreate);

        // Centers the dialog on the client area, 50 higher than the middle.
        setPosition(App.clientHW, App.clientHH + 50, Align.center);
    }

    @Override
    protected void layoutUI(boolean recreate) {
        // Add order is draw order: the background is drawn first, and the pot label and reels
        // last, on top but ignoring touches so clicks reach the buttons beneath.
        addToRoot(bg, true);
        for (Button button : betAmountButtons) {
            addToRoot(button, true);
        }
        addToRoot(autoSpinCheckBox, true);
        addToRoot(btnSpinHandler, true);
        addToRoot(spinButton, true);

        addToRoot(historyButton, true);
        addToRoot(listJarBreakLogButton, true);
        addToRoot(helpButton, true);
        addToRoot(closeButton, true);

        addToRoot(potAmountLabel, false);
        addToRoot(slotMachine, false);
    }

    private Button createFunctionalButton(String iconFileName, float x, float y, Callback callback) {
        Button b = UI.createCirclePurpleButton(iconFileName, callback);
        b.setPosition(x, y, Align.center);
        return b;
    }

    private void autoSpin(float delay) {
        // Schedules only while auto spin is checked; the checkbox click passes 0 and a reel stop
        // passes spinExtraDuration.
        if (autoSpinCheckBox.isChecked())
            App.schedule(spinCallback, delay);
    }

    /**
     * Requests the pot amount for the selected bet and remembers when it was requested.
     */
    public synchronized void retrievePotAmount() {
        try {
            // Pot request layout is the bet int first, then the currency byte.
            int betAmount = (Integer) betAmountButtonGroup.getChecked().getUserObject();

            OutboundMessage m = new OutboundMessage("MINI_POKER.GET_POT_AMOUNT");
            m.writeInt(betAmount);
            m.writeByte((byte) App.CURRENCY_STAR);
            App.send(m, new ResponseProcessor() {
                @Override
                public void process(InboundMessage message) throws Exception {
                    long potAmount = message.readLong();
                    potAmountLabel.setValue(potAmount);
                }
            }, false, false);

            // The time is taken when the request is sent, not when the reply arrives, so the 5
            // second gate counts from the request.
            lastRetrievePotAmountTime = System.currentTimeMillis();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    public void updateButtonsState() {
        for (Button button : betAmountButtons) {
            // While auto spin is on, bet and spin buttons are locked so the bet cannot change
            // between chained spins.
            setButtonEnabled(button, !autoSpinCheckBox.isChecked());
        }
        setButtonEnabled(spinButton, !autoSpinCheckBox.isChecked());
    }

    public void setButtonEnabled(Button button, boolean enabled) {
        // Sets both the touch state and the disabled look, so a disabled button neither reacts nor
        // looks active.
        button.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        button.setDisabled(!enabled);
    }

    public void addToRoot(Actor actor, boolean focus) {
        addActor(actor);
        if (!focus) {
            // With focus false the actor no longer catches touches.
            actor.setTouchable(Touchable.disabled);
        }
    }

    public int[] getBetAmountValues() {
        // Returns a new array on each call; the constructor calls it once per loop pass.
        return new int[]{100, 1000, 10000};
    }

    public Preferences getPreferences() {
        return Gdx.app.getPreferences("mini_poker");
    }

    /**
     * Messages wrap at 520 wide, and the backing image is 64 taller than the wrapped text.
     */
    public void displayMessage(String message) {
        VisLabel messageLabel = new VisLabel(message, "b-x-large");
        messageLabel.setAlignment(Align.center);
        messageLabel.setWrap(true);
        messageLabel.setWidth(520);
        messageLabel.setPosition(0, 0, Align.center);
        messageLabel.getColor().set(0x9999ccff);

        VisImage msgBoxImg = new VisImage("message_bg");
        msgBoxImg.setHeight(messageLabel.getHeight() + 64);
        msgBoxImg.setPosition(0, 0, Align.center);

        Group g = new Group();
        g.setOrigin(Align.center);
        g.addActor(msgBoxImg);
        g.addActor(messageLabel);
        // The group has no size, so its origin is (0, 0), the point both children are centered on,
        // and scaling grows from the message's center.
        g.setPosition(0, -80);
        // Starting at scale 0 keeps the message from showing at full size for a frame before its
        // action begins.
        g.setScale(0, 0);
        addActor(g);

        // Grows for 1 second, holds 2, then fades while doubling in size over 1 second and is
        // removed, 4 seconds in all.
        g.addAction(Actions.sequence(
                Actions.scaleTo(0, 0),
                Actions.scaleTo(1, 1, 1),
                Actions.delay(2),
                Actions.parallel(Actions.alpha(0, 1), Actions.scaleTo(2, 2, 1)),
                Actions.removeActor()
        ));
        g.setTouchable(Touchable.disabled);
    }
}
