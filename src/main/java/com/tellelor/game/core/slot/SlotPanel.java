/*
 * Base scene2d group for a slot game, with subclasses supplying styles, layout numbers and win
 * animations through abstract hooks. init builds every widget, restores the bet amount and
 * quick-spin choice from per-game Preferences, adds the widgets in draw order and starts a
 * five-second pot-amount poll. A spin runs from spin() through a SPIN request; the response
 * schedules the result display and starts the reels. When the machine reports it has stopped,
 * spinningChanged waits spinExtraDuration, clears spinning and calls autoSpin, which spins again
 * only while auto spin is checked. Bet lines, payouts and promotions sit in static maps keyed by
 * game code, filled by retrieveConfig and retrievePromotion, and init reads them.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.CPlayer;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowMarketCallback;
import com.tellelor.game.callback.ShowSelectBetLineCallback;
import com.tellelor.game.core.DigitalCountdown;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseHandler;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AnimatedNumberButton;
import com.tellelor.game.ui.AnimatedNumberLabel;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Shared layout and flow for slot panels; subclasses return the reel, row, padding and style
 * values and implement the win animations.
 */
public abstract class SlotPanel extends Group {

    public VisImage bg;
    public Texture bgTexture;
    public AnimatedNumberButton availableBalanceButton;
    public AnimatedNumberLabel potAmountLabel;
    public AnimatedNumberLabel totalBetLabel;
    public AnimatedNumberLabel winAmountLabel;
    /**
     * Each bet amount button carries its Integer amount as user object, which spin,
     * retrievePotAmount and updateSelectedBetLineCount read back from the group's checked button.
     */
    public Button[] betAmountButtons;
    public ButtonGroup<Button> betAmountButtonGroup;
    /**
     * Each bet line button carries its BetLine as user object; a checked button means that line is
     * selected for the next spin.
     */
    public Button[] betLineButtons;
    public VisTextButton selectBetLineButton;
    public Button autoSpinCheckBox;
    public Button quickSpinCheckBox;
    public Button spinButton;

    public ChatBox chatBox;

    public SlotMachine slotMachine;
    public Drawable[] symbols;

    public Promotion currentPromotion;
    public Group promotionContainer;

    /**
     * True from the moment spin() commits until spinExtraDuration after the reels stop, so a
     * second spin can't start during the win animation.
     */
    public boolean spinning = false;

    /**
     * Seconds to wait after the reels stop before clearing spinning and trying an auto spin;
     * getEndingDuration sets it from each spin response.
     */
    public float spinExtraDuration;

    /**
     * Static and keyed by getCode(), so every panel of the same game code sees the same bet lines,
     * payouts and promotions; each getter returns null until the matching retrieve call has stored
     * data.
     */
    private static final Map<String, Map<Byte, BetLine>> betLineDataByGameCode = new HashMap<>();
    private static final Map<String, List<Payout>> payoutsByGameCode = new HashMap<>();
    private static final Map<String, List<Promotion>> promotionsByGameCode = new HashMap<>();

    /**
     * Holds only the hover preview line; the blinking lines from animateWinLine remove themselves
     * and are not tracked here.
     */
    private BetLineDrawer betLineDrawer;

    /**
     * The spin button and autoSpin both go through this one callback, so manual and automatic
     * spins follow the same checks in spin().
     */
    private Callback spinCallback = new Callback() {
        @Override
        public void call() throws Exception {
            spin();
        }
    };

    public void init() {
        // retrieve saved user preference
        Preferences preferences = getPreferences();
        // The default of 100 matches the first value of getBetAmountValues, so a first run starts
        // on the smallest bet.
        int betAmount = preferences.getInteger("betAmount", 100);
        int betCurrency = App.CURRENCY_STAR;
        boolean quickSpin = preferences.getBoolean("quickSpin", false);

        // generate game components
        createBg();
        availableBalanceButton = createAvailableBalanceButton();
        // CPlayer.setStarBalance refreshes every actor of this name, so balance pushes reach it.
        availableBalanceButton.setName("cplayerStarBalance");
        App.addClickCallback(availableBalanceButton, new Callback() {
            @Override
            public void call() throws Exception {
                new ShowMarketCallback("BUY_STAR").call();
            }
        });
        availableBalanceButton.setSize(285, 52);
        potAmountLabel = createPotAmountLabel();
        totalBetLabel = createTotalBetLabel();
        winAmountLabel = createWinAmountLabel();
        betAmountButtons = createBetAmountButtons();
        betAmountButtonGroup = new ButtonGroup<>();
        for (Button button : betAmountButtons) {
            betAmountButtonGroup.add(button);
            // ButtonGroup checks the first button added because none is checked yet, and checking
            // a later one unchecks the earlier one. So if the saved amount matches no button, the
            // first stays checked and getChecked() never returns null.
            if (betAmount == (int) button.getUserObject()) {
                button.setChecked(true);
            }
        }
        betLineButtons = createBetLineButtons();
        selectBetLineButton = (VisTextButton) createSelectBetLineButton();
        App.addClickCallback(selectBetLineButton, new Callback() {
            @Override
            public void call() throws Exception {
                new ShowSelectBetLineCallback(SlotPanel.this).call();
            }
        });
        spinButton = createSpinButton();
        App.addClickCallback(spinButton, spinCallback);
        autoSpinCheckBox = createAutoSpinCheckBox();
        App.addClickCallback(autoSpinCheckBox, new Callback() {
            @Override
            public void call() throws Exception {
                autoSpin();
                updateButtonsState();
            }
        });
        quickSpinCheckBox = createQuickSpinCheckBox();
        quickSpinCheckBox.setChecked(quickSpin);
        App.addClickCallback(quickSpinCheckBox, new Callback() {
            @Override
            public void call() {
                Preferences preferences = getPreferences();
                preferences.putBoolean("quickSpin", quickSpinCheckBox.isChecked());
                preferences.flush();
            }
        });
        // The sprite drawables must exist before createSlotMachine, which passes the symbols field
        // to the machine.
        symbols = new SlotSprite(App.getAtlas(), getCode(), 1, 1, 1, getNumOfSprite()).getDrawables();
        slotMachine = createSlotMachine();

        // put to gui
        addToRoot(bg, true);
        addToRoot(availableBalanceButton, true);
        addToRoot(potAmountLabel, true);
        addToRoot(totalBetLabel, false);
        addToRoot(winAmountLabel, false);
        addToRoot(slotMachine, false);
        addToRoot(autoSpinCheckBox, true);
        addToRoot(quickSpinCheckBox, true);
        addToRoot(spinButton, true);
        addToRoot(selectBetLineButton, true);
        for (Button button : betAmountButtons) {
            addToRoot(button, true);
        }
        for (Button button : betLineButtons) {
            addToRoot(button, true);
        }
        // The subclass's functional buttons are added after the standard widgets, so they draw
        // above them.
        addFunctionalButtons();

        // update ui
        currentPromotion = getCurrentPromotion();

        // Must run after the bet amount group and selectBetLineButton exist, because it reads the
        // checked bet and writes the line count.
        updateSelectedBetLineCount();

        // The first pot value is shown without animation so the label does not count up from zero.
        retrievePotAmount(false);

        // Every five seconds the pot is refreshed with animation. It is skipped if any fetch or
        // spin result set lastRetrievePotAmountTime within the last 5000 ms. It is also skipped if
        // this group or any ancestor up to the root is hidden, so a hidden panel sends no
        // requests.
        this.addAction(Actions.forever(Actions.sequence(
                Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        if (System.currentTimeMillis() - lastRetrievePotAmountTime < 5000) {
                            return;
                        }
                        // check visibility
                        Group group = SlotPanel.this;
                        while (group != null) {
                            if (!group.isVisible()) {
                                return;
                            }
                            group = group.getParent();
                        }
                        retrievePotAmount(true);
                    }
                }),
                Actions.delay(5))));
    }

    /**
     * While auto spin is checked the bet amount, bet line, line selection and spin buttons are
     * locked. The auto spin box itself stays usable so the player can stop the loop.
     */
    public void updateButtonsState() {
        for (Button button : betAmountButtons) {
            setButtonEnabled(button, !autoSpinCheckBox.isChecked());
        }
        for (Button button : betLineButtons) {
            setButtonEnabled(button, !autoSpinCheckBox.isChecked());
        }
        setButtonEnabled(selectBetLineButton, !autoSpinCheckBox.isChecked());
        setButtonEnabled(spinButton, !autoSpinCheckBox.isChecked());
    }

    /**
     * setDisabled switches the button to its disabled style, and Touchable.disabled stops it
     * receiving input events; both are set together so look and behaviour agree.
     */
    public void setButtonEnabled(Button button, boolean enabled) {
        button.setTouchable(enabled ? Touchable.enabled : Touchable.disabled);
        button.setDisabled(!enabled);
    }

    public void addToRoot(Actor actor, boolean interactive) {
        addActor(actor);
        if (!interactive) {
            actor.setTouchable(Touchable.disabled);
        }
    }

    /**
     * The anonymous machine hooks spinningChanged. Once it reports stopped, a callback is
     * scheduled spinExtraDuration seconds later to release the spinning flag and try the next auto
     * spin, so the win animation has time to play first.
     */
    public SlotMachine createSlotMachine() {
        return new SlotMachine(symbols, getReelCount(), 1, getLineCount(), getMachineHSpace(), getMachineVSpace()) {
            @Override
            protected void spinningChanged() {
                super.spinningChanged();
                if (!isSpinning()) {
                    App.schedule(new Callback() {
                        @Override
                        public void call() throws Exception {
                            SlotPanel.this.spinning = false;
                            SlotPanel.this.autoSpin();
                        }
                    }, SlotPanel.this.spinExtraDuration);
                }
            }
        };
    }

    public void createBg() {
        // The texture is loaded from "bg_" plus the game code with getBgExtension; destroyBg
        // disposes it, so createBg must run again before bg is drawn.
        bgTexture = App.loadInternalTexture("bg_" + getCode(), getBgExtension());
        bg = new VisImage(bgTexture);
    }

    /**
     * Frees the background texture and also closes any open chat box through removeChatBox.
     */
    public void destroyBg() {
        bgTexture.dispose();
        bgTexture = null;
        removeChatBox();
    }

    /**
     * Builds one button per value from getBetAmountValues, all sharing a single style instance.
     */
    public Button[] createBetAmountButtons() {
        int[] values = getBetAmountValues();
        Button[] buttons = new Button[values.length];

        VisTextButton.VisTextButtonStyle style = createBetAmountButtonStyle();

        int i = 0;
        for (final int betAmountValue : values) {
            buttons[i++] = createBetAmountButton(style, betAmountValue);

        }
        return buttons;
    }

    public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, final int betAmountValue) {
        VisTextButton button = new VisTextButton(getBetAmountTitle(betAmountValue), style);
        App.addClickCallback(button, new Callback() {
            @Override
            public void call() {
                // The pot request sends the checked bet amount, so the pot is fetched again
                // whenever the bet changes; the total bet label is refreshed and the choice is
                // saved for the next init.
                retrievePotAmount(false);
                updateSelectedBetLineCount();

                Preferences preferences = getPreferences();
                preferences.putInteger("betAmount", betAmountValue);
                preferences.flush();
            }
        });
        button.setUserObject(betAmountValue);
        return button;
    }

    public Button[] createBetLineButtons() {
        // Buttons follow the map's iteration order; retrieveConfig stores a LinkedHashMap, so this
        // is the order the server listed the lines.
        Button[] buttons = new Button[getBetLineById().size()];

        VisTextButton.VisTextButtonStyle style = createBetLineButtonStyle();

        int i = 0;
        for (Map.Entry<Byte, BetLine> entry : getBetLineById().entrySet()) {
            buttons[i++] = createBetLineButton(entry.getValue(), style);
        }
        return buttons;
    }

    public Button createBetLineButton(final BetLine betLine, VisTextButton.VisTextButtonStyle style) {
        final VisTextButton button = new VisTextButton(String.valueOf(betLine.id), style);
        button.setUserObject(betLine);
        // Hovering previews the line. Leaving removes the preview unless the pointer only moved
        // onto a child of the button. Releasing previews it again, saves the line's state and
        // refreshes the line count and total bet.
        button.addListener(new ClickListener() {
            @Override
            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                BetLine betLine = (BetLine) button.getUserObject();
                presentBetLine(betLine.id);
            }

            @Override
            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (toActor != null && toActor.isDescendantOf(button)) {
                    return;
                }
                removeBetLine();
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int mouseButton) {
                BetLine betLine = (BetLine) button.getUserObject();
                presentBetLine(betLine.id);
                betLine.saveState(SlotPanel.this);
                updateSelectedBetLineCount();

                super.touchUp(event, x, y, pointer, mouseButton);
            }
        });
        // The BetLine keeps a reference to its own button, and loadState runs only after that link
        // is set.
        betLine.button = button;
        betLine.loadState(this);
        return button;
    }

    public AnimatedNumberButton createAvailableBalanceButton() {
        return new AnimatedNumberButton(App.getCPlayer().getStarBalance(), createAvailableBalanceButtonStyle());
    }

    public AnimatedNumberLabel createPotAmountLabel() {
        return new AnimatedNumberLabel(0L, createPotAmountLabelStyle());
    }

    public AnimatedNumberLabel createTotalBetLabel() {
        return new AnimatedNumberLabel(0L, createTotalBetLabelStyle());
    }

    public AnimatedNumberLabel createWinAmountLabel() {
        return new AnimatedNumberLabel(0L, createWinAmountLabelStyle());
    }

    public int[] getBetAmountValues() {
        return new int[]{100, 1000, 10000};
    }

    /**
     * Amounts of 1000 and up use integer thousands, for example 100 gives "100", 1000 gives "1K",
     * 10000 gives "10K" and 1500 would also give "1K".
     */
    public String getBetAmountTitle(int betAmount) {
        if (betAmount < 1000) {
            return String.valueOf(betAmount);
        } else {
            return String.valueOf(betAmount / 1000) + "K";
        }
    }

    public void layoutUI() throws Exception {
        // The background is centred on this group's origin, so the panel's (0,0) is the middle of
        // the screen image.
        bg.setPosition(0, 0, Align.center);
        // Both calls read the slot machine's current position and size, so they must follow any
        // placement of the machine.
        presentCurrentPromotion();
        updateLineButtonPosition();
    }

    public abstract void addFunctionalButtons();

    public abstract int getFunctionalButtonFgColor();

    public abstract String getFunctionalButtonBg();

    /**
     * The button is named "function_" plus the given name, so it can be found by name later.
     */
    public VisImageButton addFunctionalButton(String name, Callback callback) {
        VisImageButton button = App.createImageButton(name, getFunctionalButtonFgColor(), getFunctionalButtonBg(), callback);
        button.setName("function_" + name);
        addToRoot(button, true);
        return button;
    }

    /**
     * Lays the bet line buttons out in two columns beside the machine, even indexes on the left
     * and odd on the right, stepping one row down after each pair.
     */
    public void updateLineButtonPosition() {
        int y = 0;
        // Rows are lines divided by two, rounded up. For example 10 lines give 5 rows and lastIdx
        // 4, and with machine height 300 and pad 20, y0 is 170 and deltaY is 340/4 = 85, giving
        // rows at 170, 85, 0, -85 and -170 from the centre.
        int lineCount = (int) Math.ceil(getBetLineById().size() / 2f);
        int lastIdx = lineCount - 1;

        int pad = getLineButtonVPad();
        // With a single row, lastIdx is 0, so y0 and deltaY are 0 and every button sits at the
        // machine's centre height.
        int y0 = lastIdx > 0 ? (int) (slotMachine.getHeight() / 2 + pad) : 0;
        y = y0 + getLineButtonDeltaY();
        float deltaY = lastIdx > 0 ? (slotMachine.getHeight() + pad * 2) / lastIdx : 0;

        int x = (int) (slotMachine.getWidth() / 2 + getLineButtonHPad());

        // The machine centre is converted into this group's coordinates, since the buttons are
        // children of this group and not of the machine.
        Vector2 center = new Vector2(slotMachine.getWidth() / 2, slotMachine.getHeight() / 2);
        center = slotMachine.localToParentCoordinates(center);

        int i = 0;
        for (Button button : betLineButtons) {
            BetLine betLine = (BetLine) button.getUserObject();
            int deltaX = i++ % 2 == 0 ? -x : x;
            // setupInitPos stores the button centre as the line's end point; the flag is true for
            // the left column.
            betLine.setupInitPos(center.x + deltaX, center.y + y, deltaX < 0);
            button.setPosition(center.x + deltaX, center.y + y, Align.center);
            // The compound assignment truncates y back to int after each step, so a fractional
            // deltaY loses its fraction at every row.
            y -= i % 2 == 0 ? deltaY : 0;
        }
    }

    public int getLineButtonDeltaY() {
        return 0;
    }

    public abstract int getReelCount();

    public abstract int getLineCount();

    public abstract int getLineButtonHPad();

    public abstract int getLineButtonVPad();

    public abstract String getCode();

    public abstract float getMachineHSpace();

    public abstract float getMachineVSpace();

    public abstract int getNumOfSprite();

    public abstract VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle();

    public abstract VisTextButton.VisTextButtonStyle createBetAmountButtonStyle();

    public abstract VisTextButton.VisTextButtonStyle createBetLineButtonStyle();

    public abstract Label.LabelStyle createPotAmountLabelStyle();

    public abstract Label.LabelStyle createTotalBetLabelStyle();

    public abstract Label.LabelStyle createWinAmountLabelStyle();

    public abstract Button createSelectBetLineButton();

    public abstract Button createQuickSpinCheckBox();

    public abstract Button createAutoSpinCheckBox();

    public abstract Button createSpinButton();

    public Preferences getPreferences() {
        // The Preferences file is named after the game code, so the bet amount, quick spin and
        // line states are saved per game.
        return Gdx.app.getPreferences(getCode());
    }

    /**
     * Returns the first promotion in list order that is not expired and caches each computed state
     * in lastState; returns null when all are expired or the list is empty.
     */
    public Promotion getCurrentPromotion() {
        long now = System.currentTimeMillis();
        for (Promotion promotion : getPromotions()) {
            promotion.lastState = promotion.computeState(now);
            if (promotion.lastState != Promotion.STATE_EXPIRED) {
                return promotion;
            }
        }
        return null;
    }

    public void addStartTimePromotion() {
        // Start hour and date are shown side by side below the rate, at x -40 and +40.
        VisLabel startTimeLabel = new VisLabel(App.instance.formatDate(currentPromotion.startTime, "HH:mm"), "b-tiny");
        startTimeLabel.setName("promotion_hour");
        startTimeLabel.setPosition(-40, -24, Align.center);
        startTimeLabel.setColor(new Color(0x770000ff));
        promotionContainer.addActor(startTimeLabel);

        VisLabel startDateLabel = new VisLabel(App.instance.formatDate(currentPromotion.startTime, "dd/MM"), "b-tiny");
        startDateLabel.setName("promotion_day");
        startDateLabel.setPosition(40, -24, Align.center);
        startDateLabel.setColor(new Color(0x770000ff));
        promotionContainer.addActor(startDateLabel);
    }

    public VisLabel addPromotionRateLabel() {
        VisLabel rateLabel = new VisLabel("X" + currentPromotion.rate, "font-promotion");
        rateLabel.setName("promotion_rate");
        rateLabel.setPosition(0, 12, Align.center);
        promotionContainer.addActor(rateLabel);
        return rateLabel;
    }

    /**
     * The countdown starts from timeLeft milliseconds and uses the given label as its display
     * format.
     */
    public void addPromotionCountDown(long timeLeft, VisLabel format) {
        final DigitalCountdown displayLabel = new DigitalCountdown(timeLeft, null, format);
        displayLabel.setShowHour(true);
        displayLabel.setName("promotion_countdown");
        displayLabel.setPosition(0, -24);
        promotionContainer.addActor(displayLabel);
    }

    /**
     * Rebuilds the promotion display from scratch, first dropping the previous container so
     * repeated calls don't stack widgets.
     */
    public void presentCurrentPromotion() {
        // truncate old promotion
        if (promotionContainer != null) {
            promotionContainer.remove();
            promotionContainer = null;
        }
        // no active promotion found
        if (currentPromotion == null) {
            return;
        }

        promotionContainer = new Group();
        // Centred above the machine's left part: the rate, with the start time or the countdown
        // below it.
        promotionContainer.setPosition(slotMachine.getX() + 90, slotMachine.getY() + slotMachine.getHeight() + 56);
        addToRoot(promotionContainer, false);

        VisLabel rateLabel = addPromotionRateLabel();
        // An upcoming promotion shows its start time; any other non-expired state shows a
        // countdown to the end, and the rate label blinks red and white every quarter second.
        if (currentPromotion.lastState == Promotion.STATE_COMMING) {
            addStartTimePromotion();
        } else {
            VisLabel timeLabel = new VisLabel("", "b-small");
            timeLabel.setAlignment(Align.center);
            timeLabel.setColor(new Color(0x770000ff));

            // Time left is measured against the local clock using localEndTime, which Promotion
            // builds from the end time and server offset.
            long timeLeft = currentPromotion.localEndTime - System.currentTimeMillis();

            addPromotionCountDown(timeLeft, timeLabel);

            rateLabel.addAction(Actions.forever(Actions.sequence(
                    Actions.color(new Color(1, 0, 0, 1)),
                    Actions.delay(0.25f),
                    Actions.color(new Color(1, 1, 1, 1)),
                    Actions.delay(0.25f)
            )));
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        if (currentPromotion != null) {
            long now = System.currentTimeMillis();
            int state = currentPromotion.computeState(now);
            if (state == Promotion.STATE_EXPIRED) {
                currentPromotion = getCurrentPromotion();
                presentCurrentPromotion();
            } else if (state != currentPromotion.lastState) {
                currentPromotion.lastState = state;
                presentCurrentPromotion();
            }
        }
    }

    /**
     * Shows the selected line count and the total bet as amount times lines; for example 1000 on 9
     * lines shows 9000.
     */
    public void updateSelectedBetLineCount() {
        int lineCount = getSelectedBetLines().size();
        int betAmount = (int) betAmountButtonGroup.getChecked().getUserObject();
        selectBetLineButton.setText(String.valueOf(lineCount));
        totalBetLabel.setText(StringUtil.formatMoney(betAmount * lineCount));
    }

    /**
     * Only one preview line exists at a time; an unknown id just clears the current one.
     */
    private void presentBetLine(byte id) {
        removeBetLine();
        BetLine betLine = getBetLineById().get(id);
        if (betLine != null) {
            betLineDrawer = showBetLine(betLine);
        }
    }

    /**
     * Builds a polyline with one point per reel plus the bet line button's end point, put first or
     * last according to initPosFirst. The array has two floats per reel entry plus two for that
     * end point.
     */
    public BetLineDrawer showBetLine(BetLine betLine) {
        float[] vertices = new float[betLine.lineIds.length * 2 + 2];

        int i = 0;

        // When the end point comes first it takes slots 0 and 1, and i = 2 shifts every reel point
        // two places along.
        if (betLine.initPosFirst) {
            vertices[i++] = betLine.initPosX;
            vertices[i++] = betLine.initPosY;
        }

        // This is the centre of the top row, with rows spaced by getMachineVSpace. For example
        // machine y 100, height 300, 3 rows and spacing 100 give a top of 350, so row indexes 0, 1
        // and 2 map to 350, 250 and 150.
        float y = slotMachine.getY() + (slotMachine.getHeight() + (getLineCount() - 1) * getMachineVSpace()) / 2;

        int n = 0;
        // Line entry n uses reel n, so a line may not list more entries than the machine has
        // reels.
        for (int index : betLine.lineIds) {
            vertices[2 * n + i] = slotMachine.getReels()[n].getX() + slotMachine.getX();
            vertices[2 * n + i + 1] = y - index * getMachineVSpace();
            n++;
        }

        if (!betLine.initPosFirst) {
            vertices[betLine.lineIds.length * 2 + 0] = betLine.initPosX;
            vertices[betLine.lineIds.length * 2 + 1] = betLine.initPosY;
        }

        BetLineDrawer betLineDrawer = new BetLineDrawer(vertices);
        betLineDrawer.setTouchable(Touchable.disabled);
        // The colour comes from the skin entry "line" plus the line id, so every line id needs a
        // matching skin colour.
        betLineDrawer.setColor(VisUI.getSkin().getColor("line" + betLine.id));

        // Index 1 puts the line just above the background and below every other widget.
        addActorAt(1, betLineDrawer);
        return betLineDrawer;
    }

    private void removeBetLine() {
        if (betLineDrawer != null) {
            betLineDrawer.remove();
            betLineDrawer = null;
        }
    }

    /**
     * Called after each spin ends and when the auto spin box is clicked; it spins only when no
     * spin is running by either flag and auto spin is checked.
     */
    public void autoSpin() throws Exception {
        if (spinning) {
            return;
        }
        if (slotMachine.isSpinning()) {
            return;
        }
        if (autoSpinCheckBox.isChecked()) {
            spinCallback.call();
        }
    }

    /**
     * Written when a pot request is sent and when a spin result sets the pot; used for the
     * five-second poll throttle and to spot a newer fetch during a spin.
     */
    private long lastRetrievePotAmountTime;

    /**
     * Checks run in order: no lines selected, balance too low, spin already running. Only then are
     * the flag, the local balance deduction and the request applied.
     */
    public void spin() throws Exception {
        List<BetLine> betLines = getSelectedBetLines();

        if (betLines.isEmpty()) {
            displayMessage(App.getString("SLOT.BET_LINE_EMPTY"));
            return;
        }

        byte[] selectedLineIds = new byte[betLines.size()];

        int i = 0;
        for (BetLine betLine : betLines) {
            selectedLineIds[i++] = betLine.id;
        }

        CPlayer player = App.getCPlayer();

        // compute total bet
        final int betAmount = (int) betAmountButtonGroup.getChecked().getUserObject();
        long availableBalance = player.getStarAvailableBalance();
        // Required stake is bet times lines in int arithmetic, for example 10000 on 20 lines needs
        // 200000; a shortfall also switches auto spin off so the loop stops.
        if (availableBalance < betAmount * selectedLineIds.length) {
            String currencyString = App.getString("STAR");
            displayMessage(StringUtil.replaceAll(App.getString("SLOT.BALANCE_NOT_ENOUGH"), "$currency$", currencyString));
            autoSpinCheckBox.setChecked(false);
            updateButtonsState();
            return;
        }

        if (spinning || slotMachine.isSpinning()) {
            displayMessage(App.getString("SLOT.IS_SPINNING"), 1);
            return;
        }

        spinning = true;

        App.playSound(getSoundSpinning());

        // The balance is lowered locally before the server answers so the display reacts at once.
        player.setStarBalance(player.getStarBalance() - selectedLineIds.length * betAmount);
        availableBalanceButton.setValue(player.getStarBalance());

        // Request body: currency byte, bet amount int, a constant byte 1, then the selected line
        // ids.
        OutboundMessage message = new OutboundMessage(getUpperCaseCode() + ".SPIN");
        message.writeByte((byte) App.CURRENCY_STAR);
        message.writeInt(betAmount);         // betAmount
        message.writeByte((byte) 1);
        message.write(selectedLineIds);

        App.send(message, new ResponseHandler() {
            @Override
            public boolean handle(InboundMessage message, boolean success) throws Exception {
                // On a failed response only the spinning flag is cleared.
                if (!success) {
                    spinning = false;
                    return false;
                }

                // Fields must be read in this exact order: symbols, currency, win, pot, jar flag,
                // payout list, big win flag.
                final byte[] symbols = message.readBytes();
                final int currency = message.readInt();
                final long winAmount = message.readLong();
                final long potAmount = message.readLong();
                final boolean breakJar = message.readByte() == 1;   // breakJar

                final Map<Byte, Float> payoutByLineId = new LinkedHashMap<>();

                int payoutCount = message.readByte();

                for (int i = 0; i < payoutCount; i++) {
                    byte lineId = message.readByte();
                    // Payout rates arrive as hundredths, so 250 becomes 2.5; only the line ids are
                    // used later, to blink the winning lines.
                    float payoutRate = message.readInt() / 100f;
                    payoutByLineId.put(lineId, payoutRate);
                }

                final boolean bigWin = message.readByte() == 1;   // bigWin

                // Set here so it is ready before the reels stop and spinningChanged schedules the
                // next step.
                spinExtraDuration = getEndingDuration(winAmount, bigWin, breakJar);
                // If any pot fetch is sent before the delayed callback runs,
                // lastRetrievePotAmountTime changes and this spin's pot value is skipped, so the
                // label never shows an older pot over a newer one.
                final long spinRetrievePotAmountTime = lastRetrievePotAmountTime;

                // The result is shown 0.7 seconds after the response with quick spin, or 2 seconds
                // otherwise.
                App.schedule(new Callback() {
                    @Override
                    public void call() {
                        if (lastRetrievePotAmountTime == spinRetrievePotAmountTime) {
                            potAmountLabel.setValue(potAmount);
                            lastRetrievePotAmountTime = System.currentTimeMillis();
                        }

                        if (winAmount > 0) {
                            for (Map.Entry<Byte, Float> entry : payoutByLineId.entrySet()) {
                                animateWinLine(entry.getKey());
                            }
                            if (breakJar) {
                                animateBreakJar(winAmount);
                            } else if (bigWin) {
                                animateBigWin(winAmount);
                            } else {
                                animateNormalWin(winAmount);
                            }
                        } else {
                            // Covers zero and negative results; a zero win passes 0 as the lost
                            // amount.
                            animateLostAmount(-winAmount);
                        }
                        winAmountLabel.setValue(winAmount);
                    }
                }, quickSpinCheckBox.isChecked() ? 0.7f : 2);

                // Symbols arrive row by row with reelCount per row and three rows; reel k takes
                // entries 2·reelCount+k, reelCount+k and k. For example with 5 reels, reel 0 gets
                // symbols 10, 5 and 0.
                byte[][] reels = new byte[slotMachine.getReels().length][];
                int reelCount = reels.length;
                for (int k = 0; k < reels.length; k++) {
                    byte[] reel = new byte[3];
                    int index = k % reelCount;
                    reel[0] = symbols[2 * reelCount + index];
                    reel[1] = symbols[reelCount + index];
                    reel[2] = symbols[index];
                    reels[k] = reel;
                }
                boolean spinFast = quickSpinCheckBox.isChecked();
                // Quick spin passes the smaller first and third arguments, 4 and 0.1, instead of
                // 12 and 0.2.
                slotMachine.spin(spinFast ? 4 : 12, getSpinVelocity(), spinFast ? 0.1f : 0.2f, reels);
                return true;
            }
        }, true, true);
    }

    public int getSpinVelocity() {
        return 40;
    }

    public void animateLostAmount(long amount) {
        App.playSound("eat_lost");
    }

    public String getSoundSpinning() {
        return "spinning";
    }

    public void displayMessage(String message) {
        displayMessage(message, 2f);
    }

    /**
     * The message grows from zero over one second, holds for duration seconds, then fades while
     * doubling in size over one second and removes itself. It lasts duration plus two seconds in
     * total and never takes input.
     */
    public void displayMessage(String message, float duration) {
        VisLabel label = new VisLabel(message, "b-x-large");
        label.setAlignment(Align.center);
        label.setWrap(true);
        label.setWidth(520);
        label.setPosition(0, 0, Align.center);
        label.getColor().set(0x9999ccff);

        VisImage bg = new VisImage("message_bg");
        bg.setHeight(label.getHeight() + 64);
        bg.setPosition(0, 0, Align.center);

        Group center = new Group();
        center.setOrigin(Align.center);
        center.addActor(bg);
        center.addActor(label);
        center.setPosition(0, 16);
        center.setScale(0, 0);
        addActor(center);
        center.addAction(Actions.sequence(
                Actions.scaleTo(0, 0),
                Actions.scaleTo(1, 1, 1),
                Actions.delay(duration),
                Actions.parallel(
                        Actions.alpha(0, 1),
                        Actions.scaleTo(2, 2, 1)
                ),
                Actions.removeActor()
        ));

        center.setTouchable(Touchable.disabled);
    }

    public void animateWinLine(byte id) {
        BetLine betLine = getBetLineById().get(id);
        if (betLine == null) {
            return;
        }
        Actor actor = showBetLine(betLine);
        actor.addAction(Actions.sequence(
                Actions.repeat(quickSpinCheckBox.isChecked() ? 2 : 4, Actions.sequence(Actions.alpha(0, 0.25f), Actions.alpha(1, 0.25f), Actions.delay(0.25f))),
                Actions.alpha(0, 0.25f), Actions.removeActor()));
    }

    public abstract void animateNormalWin(long winAmount);

    public abstract void animateBigWin(long winAmount);

    public abstract void animateBreakJar(long winAmount);

    /**
     * A win with big win or jar break waits 5 seconds, a normal win 3.5 and no win 1; quick spin
     * halves each, for example 5 becomes 2.5.
     */
    public float getEndingDuration(long winAmount, boolean bigWin, boolean breakJar) {
        float duration = winAmount > 0 ? bigWin || breakJar ? 5f : 3.5f : 1f;
        if (quickSpinCheckBox.isChecked()) {
            duration /= 2f;
        }
        return duration;
    }

    public String getUpperCaseCode() {
        return getCode().toUpperCase();
    }

    public List<BetLine> getSelectedBetLines() {
        List<BetLine> betLines = new LinkedList<>();
        for (Button button : betLineButtons) {
            if (button.isChecked()) {
                betLines.add((BetLine) button.getUserObject());
            }
        }
        return betLines;
    }

    public Map<Byte, BetLine> getBetLineById() {
        return betLineDataByGameCode.get(getCode());
    }

    public void setBetLineById(Map<Byte, BetLine> betLineById) {
        betLineDataByGameCode.put(getCode(), betLineById);
    }

    public List<Payout> getPayouts() {
        return payoutsByGameCode.get(getCode());
    }

    public void setPayouts(List<Payout> payouts) {
        payoutsByGameCode.put(getCode(), payouts);
    }

    public List<Promotion> getPromotions() {
        return promotionsByGameCode.get(getCode());
    }

    public void setPromotions(List<Promotion> promotions) {
        promotionsByGameCode.put(getCode(), promotions);
    }

    public String getBgExtension() {
        return "png";
    }

    /**
     * Sends the checked bet amount and currency. The reply sets the pot label and skips the
     * count-up unless animate is true. The timestamp marks when the request was sent, not when it
     * was answered.
     */
    public synchronized void retrievePotAmount(final boolean animate) {
        try {
            OutboundMessage message = new OutboundMessage(getUpperCaseCode() + ".GET_POT_AMOUNT");
            message.writeInt((int) betAmountButtonGroup.getChecked().getUserObject());
            message.writeByte((byte) App.CURRENCY_STAR);
            App.send(message, new ResponseProcessor() {
                @Override
                public void process(InboundMessage message) throws Exception {
                    potAmountLabel.setValue(message.readLong());
                    if (!animate) {
                        potAmountLabel.finishAnimation();
                    }
                }
            }, false, false);
            lastRetrievePotAmountTime = System.currentTimeMillis();
        } catch (Exception ex) {
            // Send failures are handed to App.handleException and not rethrown, so the poll action
            // keeps running.
            App.handleException(ex);
        }
    }

    /**
     * Reply layout: a line count, then each line id with its row indexes, then a payout count,
     * each payout with symbol and count pairs and a prize in hundredths. Counts are signed bytes,
     * so each loop handles 0 to 127 entries.
     */
    public void retrieveConfig(final Callback callback) {
        App.send(new OutboundMessage(getUpperCaseCode() + ".GET_DATA"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage message) throws Exception {
                Map<Byte, BetLine> betLineById = new LinkedHashMap<>();
                byte betLineCount = message.readByte();
                for (int i = 0; i < betLineCount; i++) {
                    byte id = message.readByte();
                    byte[] lineIds = message.readBytes();
                    betLineById.put(id, new BetLine(id, lineIds));
                }
                List<Payout> payouts = new LinkedList<>();
                byte payoutCount = message.readByte();
                for (int i = 0; i < payoutCount; i++) {
                    // A TreeMap keeps each payout's symbols sorted by symbol value whatever order
                    // the server sends them in.
                    Map<Byte, Byte> symbolCount = new TreeMap<>();
                    byte symbolCountCount = message.readByte();
                    for (int j = 0; j < symbolCountCount; j++) {
                        byte symbol = message.readByte();
                        byte count = message.readByte();
                        symbolCount.put(symbol, count);
                    }
                    float prize = message.readInt() / 100f;
                    payouts.add(new Payout(symbolCount, prize));
                }
                // Both maps are stored before the callback runs, so code in the callback, such as
                // init, can read them.
                setBetLineById(betLineById);
                setPayouts(payouts);

                if (callback != null) {
                    callback.call();
                }
            }
        }, false, true);
    }

    public void retrievePromotion(final Callback callback) {
        App.send(new OutboundMessage(getUpperCaseCode() + ".GET_PROMOTION"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage message) throws Exception {
                List<Promotion> promotions = new LinkedList<>();
                // The offset is server time minus local time at the moment the reply is read, and
                // each Promotion gets it so its times can be compared with the local clock.
                long serverOffset = message.readLong() - System.currentTimeMillis();
                byte count = message.readByte();
                for (int i = 0; i < count; i++) {
                    long startTime = message.readLong();
                    long endTime = message.readLong();
                    int rate = message.readInt();
                    promotions.add(new Promotion(new Date(startTime), serverOffset, endTime, rate));
                }
                setPromotions(promotions);
                if (callback != null) {
                    callback.call();
                }
            }
        }, false, true);
    }

    public abstract BetLineButton createBetLineDialogButton(BetLine betLine);

    public abstract Window.WindowStyle createSelectBetLineDialogStyle();

    public abstract VisTextButton createBetLineDialogSelectButton(String title);

    public void formatSelectBetLineDialog(AppDialog dialog) {
        UI.applyDialog(dialog, true, true, true);
    }

    /**
     * Acts as a toggle: an open chat box is closed, otherwise a new one is created and added; the
     * base createChatBox returns null.
     */
    public void toggleChatBoxVisibility() {
        if (removeChatBox()) {
            return;
        }
        try {
            chatBox = createChatBox();
            addToRoot(chatBox, true);
        } catch (Exception ex) {
            App.handleException(ex);
        }
    }

    public ChatBox createChatBox() throws Exception {
        return null;
    }

    /**
     * Detaches the chat box and closes its channel; returns true only if one was open, which lets
     * toggleChatBoxVisibility tell close from open.
     */
    public boolean removeChatBox() {
        if (chatBox == null) {
            return false;
        }
        chatBox.remove();
        chatBox.closeChannel();
        chatBox = null;
        return true;
    }

}
