/*
 * Configures SlotPanel5x3 for one game. Its overridden factory methods supply bronze-themed
 * buttons, label styles, bet-line dialog parts and a single fixed bet amount. init() adds two
 * caption labels. layoutUI() then places these and the base class's widgets (slotMachine, bg, bet
 * and spin buttons, labels) around a root origin at the screen centre. It relies on the captions
 * init creates, so init must run first. Each win animation builds a temporary Group that removes
 * itself after getEndingDuration. Opening the chat slides the whole panel left, and closing slides
 * it back before the chat box is removed.
 */
package com.tellelor.game.core.slot;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.forever;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ShowSlot5x3HelpCallback;
import com.tellelor.game.callback.ShowSlotRemoteDataCallback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.ChatBox;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ExploringEgyptSlotPanel extends SlotPanel5x3  {
    private final String gameCode;
    /**
     * The only bet value offered. getBetAmountValues wraps it in a one-element array, so
     * createBetAmountButtons builds exactly one button, and layoutUI positions only
     * betAmountButtons[0].
     */
    private final int fixedBetAmount;

    public ExploringEgyptSlotPanel(String gameCode, int fixedBetAmount) {
        this.gameCode = gameCode;
        this.fixedBetAmount = fixedBetAmount;
    }

    @Override
    public String getCode() {
        return gameCode;
    }

    @Override
    public SlotMachine createSlotMachine() {
        SlotMachine r = super.createSlotMachine();
        // The machine is 888 x 433, centred at (0, -10). Its left edge is therefore -444 and its
        // right edge 444, which layoutUI uses.
        r.setSize(888, 433);
        r.setPosition(0, -10, Align.center);
        return r;
    }

    @Override
    public VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle() {
        VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle();
        buttonStyle.font = VisUI.getSkin().getFont("b-medium");
        buttonStyle.fontColor = new Color(0xfcff00ff);
        buttonStyle.up = App.getDrawable("btn_balance_star");
        return buttonStyle;
    }

    @Override
    public Label.LabelStyle createPotAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-small").fontColor(new Color(0xffe900ff));
    }

    @Override
    public Label.LabelStyle createTotalBetLabelStyle() {
        return VHSkin.createLabelStyle("b-small").fontColor(new Color(0xffe900ff));
    }

    @Override
    public Label.LabelStyle createWinAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-small").fontColor(new Color(0xffe900ff));
    }

    private VisLabel totalBetAmtDesc, winValueDesc;

    @Override
    public Button createSelectBetLineButton() {
        return createEeTaggedButton(App.getString("SLOT.LINE"));
    }

    @Override
    public Button createSpinButton() {
        VisImageButton r = App.createImageButton("btn_spin_circle_bronze", null);
        r.setSize(129, 129);
        return r;
    }

    @Override
    public Button createAutoSpinCheckBox() {
        // The name lets the checkbox be found later with findActor.
        return createEeTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"), "auto_spin_checkbox", 136);
    }

    private VisCheckBox createEeTaggedCheckbox(String text, String name, float width) {
        return createEeTaggedCheckbox(text, name, "ee_checkbox_on", "ee_checkbox_off", width);
    }

    private VisCheckBox createEeTaggedCheckbox(String text, String name, String checked, String unChecked, float width) {
        VisCheckBox.VisCheckBoxStyle checkBoxStyle = new VisCheckBox.VisCheckBoxStyle();
        checkBoxStyle.checked = App.getDrawable(checked);
        checkBoxStyle.up = App.getDrawable(unChecked);
        checkBoxStyle.font = VisUI.getSkin().getFont("b-tiny");

        // The checkbox's own text is empty; the visible caption is a child label centred at (width
        // / 2, 48). For the 136 x 64 auto-spin box that is (68, 48), in the upper part of the box.
        VisCheckBox r = new VisCheckBox("", checkBoxStyle);
        r.setSize(width, 64);

        final VisLabel autoSpinLabel = new VisLabel(text, getEeLabelStyle());
        autoSpinLabel.setAlignment(Align.center);
        autoSpinLabel.setPosition(width / 2, 48, Align.center);
        r.addActor(autoSpinLabel);

        r.setName(name);

        return r;
    }

    @Override
    public Button createQuickSpinCheckBox() {
        VisTextButton r = App.createTextButton(App.getString("EXPLORING_EGYPT.QUICK_SPIN"), "btn_bronze_than_chien_tranh", null);
        r.setSize(136, 64);
        // padBottom(8) raises the caption 8 units inside the 64-high button.
        r.getLabelCell().padBottom(8);
        return r;
    }

    private VisTextButton createEeTaggedButton(String str) {
        final VisLabel label = new VisLabel(str, getEeLabelStyle());
        // 68 is half the 136 width set below, so the caption is centred horizontally. The button's
        // own empty label cell gets padTop(16).
        label.setPosition(68, 48, Align.center);

        VisTextButton r = App.createTextButton("", "ee_select_betline", null);
        r.setSize(136,64);
        r.addActor(label);
        r.getLabelCell().padTop(16);
        return r;
    }

    private Label.LabelStyle getEeLabelStyle() {
        // Looks up a named style in the VisUI skin, so every caller shares that one object and
        // must not change it.
        return VisUI.getSkin().get("utm-than-chien-tranh-24", Label.LabelStyle.class);
    }

    @Override
    public int[] getBetAmountValues() {
        return new int[] {
                fixedBetAmount
        };
    }

    @Override
    public void init() {
        // The base init runs first, then the two caption labels that layoutUI later puts into
        // bottomInfo are created.
        super.init();

        // total bet
        // win amount
        totalBetAmtDesc = new VisLabel(App.getString("EXPLORING_EGYPT.BET"), VHSkin.createLabelStyle("b-small").fontColor(new Color(0xdba451ff)));
        addToRoot(totalBetAmtDesc, true);
        winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"), VHSkin.createLabelStyle("b-small").fontColor(new Color(0xdba451ff)));
        addToRoot(winValueDesc, true);
    }

    @Override
    public void layoutUI() throws Exception {
        super.layoutUI();

        final float spacing = 12;

        // -444 with the 888-wide machine from createSlotMachine.
        float machineLeft = -slotMachine.getWidth() / 2;

        bg.setPosition(0, 28, Align.center);

        // total bet
        // win amount
        VisTable bottomInfo = new VisTable();
        // Four uniform 120-wide columns with 40 spacing (caption, value, caption, value) make a
        // row 4 * 120 + 3 * 40 = 600 wide, centred at (0, -262).
        bottomInfo.defaults().space(40).uniform().width(120);
        bottomInfo.add(totalBetAmtDesc);
        bottomInfo.add(totalBetLabel).left();
        bottomInfo.add(winValueDesc);
        bottomInfo.add(winAmountLabel).left().row();
        bottomInfo.setPosition(0, -262, Align.center);
        addToRoot(bottomInfo, false);

        // The bottom row sits at y = -320. The select-line button is centred on the machine's left
        // edge, so with width 136 it spans -512..-376. The bet button then starts 12 to the right,
        // at -364.
        selectBetLineButton.setPosition(machineLeft, -320, Align.center);

        betAmountButtons[0].setPosition(selectBetLineButton.getX() + spacing + selectBetLineButton.getWidth(), -320, Align.left);

        // Each later button reads the previous one's getX(), so these calls must keep this order.
        // Quick spin starts at 120, auto spin at 120 + 12 + 136 = 268, and spin at 268 + 12 + 136
        // = 416.
        quickSpinCheckBox.setPosition(120, -320, Align.left);
        autoSpinCheckBox.setPosition(quickSpinCheckBox.getX() + spacing + quickSpinCheckBox.getWidth(), -320, Align.left);
        spinButton.setPosition(autoSpinCheckBox.getX() + spacing + autoSpinCheckBox.getWidth(), -320, Align.left);
        // info
        potAmountLabel.setSize(240, 36);
        potAmountLabel.setPosition(-118, 225);
        potAmountLabel.setAlignment(Align.center);

        availableBalanceButton.setSize(285, 52);
        // Centred 250 in from the left screen edge and 46 below the top.
        availableBalanceButton.setPosition(-App.clientWidth / 2 + 250, App.clientHeight / 2 - 46, Align.center);

        // functionals
        float xEndPoint = slotMachine.getX() + slotMachine.getWidth() + 75;
        findActor("function_ic_chat").setPosition(xEndPoint, 140, Align.left);
        findActor("function_ic_trophy").setPosition(xEndPoint, 40, Align.left);
        findActor("function_ic_history").setPosition(xEndPoint, -60, Align.left);
        findActor("function_ic_help").setPosition(xEndPoint, -160, Align.left);
    }

    // bet button
    @Override
    public Button[] createBetAmountButtons() {
        int[] betAmounts = getBetAmountValues();
        Button[] r = new Button[betAmounts.length];

        // One style object is shared by every bet amount button.
        VisTextButton.VisTextButtonStyle betAmountButtonStyle = createBetAmountButtonStyle();
        for (int i = 0, length = betAmounts.length; i < length; i++)
            r[i] = createBetAmountButton(betAmountButtonStyle, betAmounts[i]);

        return r;
    }

    // function bar
    @Override
    public void addFunctionalButtons() {
        // Chat toggles the sliding chat box. Trophy and history fetch remote data by the given
        // keys, and help opens the 5x3 help with the named backgrounds.
        addFunctionalButton("ic_chat", new Callback() {
            @Override
            public void call() {
                toggleChatBoxVisibility();
            }
        });

        addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
        addFunctionalButton("ic_help", new ShowSlot5x3HelpCallback(this, "bg_table_bonus", "bg_dialog_ee"));
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetLineButtonStyle() {
        VisTextButton.VisTextButtonStyle s = new VisTextButton.VisTextButtonStyle();
        s.up = App.getDrawable("btn_bg_line_egypt");
        s.over = App.getDrawable("btn_bg_line_egypt_tk");
        s.checked = App.getDrawable("btn_bg_line_egypt_tk");
        s.font = VisUI.getSkin().getFont("b-tiny");
        s.fontColor = new Color(0xf3ca6eff);
        s.checkedFontColor = new Color(Color.WHITE);
        s.overFontColor = new Color(Color.WHITE);

        return s;
    }

    @Override
    public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, int betAmt) {
        VisTextButton r = super.createBetAmountButton(style, betAmt);
        r.setSize(136, 64);

        final VisLabel label = new VisLabel(App.getString("SLOT.BET_AMT"), getEeLabelStyle());
        label.setPosition(68, 48, Align.center);
        r.getLabelCell().padTop(16);
        r.addActor(label);
        return r;
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetAmountButtonStyle() {
        VisTextButton.VisTextButtonStyle betAmountButtonStyle = new VisTextButton.VisTextButtonStyle();
        betAmountButtonStyle.up = App.getDrawable("btn_bronze");
        betAmountButtonStyle.checked = App.getDrawable("btn_bronze");
        betAmountButtonStyle.font = VisUI.getSkin().getFont("utm-than-chien-tranh-24");
        betAmountButtonStyle.fontColor = new Color(0xffcc00ff);
        return betAmountButtonStyle;
    }

    @Override
    public int getFunctionalButtonFgColor() {
        return 0xf1cc8dff;
    }

    @Override
    public void animateNormalWin(long winningValue) {
        App.playSound("draw");

        VisImage hsLightRay = new VisImage(App.getDrawable("hs_light_ray"));

        // The ray turns 360 degrees every 3 seconds about its own centre, for as long as the group
        // lives.
        hsLightRay.setOrigin(Align.center);
        hsLightRay.setPosition(0, 0, Align.center);
        hsLightRay.addAction(forever(Actions.rotateBy(360, 3)));

        Group winningGroup = new Group();
        winningGroup.addActor(hsLightRay);

        // A local label, separate from the panel's winAmountLabel field.
        VisLabel winAmountLabel = createWinAmountLabel(winningValue);
        winAmountLabel.setPosition(0, 10, Align.center);
        winningGroup.addActor(winAmountLabel);
        // The removeActor at the end of the sequence also ends the forever rotation on the child.
        winningGroup.addAction(sequence(delay(getEndingDuration(winningValue, false, false)), Actions.removeActor()));

        winningGroup.setPosition(0, 0, Align.center);
        addToRoot(winningGroup, false);
    }

    @Override
    public void animateBigWin(long winningValue) {
        App.playSound("win");

        final VisImage rayLight = new VisImage(App.getDrawable("hs_light_ray"));
        rayLight.setOrigin(Align.center);
        rayLight.setPosition(0, 50, Align.center);
        rayLight.addAction(forever(Actions.rotateBy(360, 3)));

        final VisImage bigWin = new VisImage(App.getDrawable("big_win"));
        bigWin.setOrigin(Align.center);
        bigWin.setPosition(0, 50, Align.center);
        bigWin.addAction(forever(sequence(
                scaleTo(1.1f, 1.1f, 0.25f),
                scaleTo(1, 1, 0.25f)
        )));

        final VisLabel winValue = createWinAmountLabel(winningValue);
        winValue.setPosition(0, -100, Align.center);

        final Group winningGroup = new Group();
        winningGroup.addActor(rayLight);
        winningGroup.addActor(bigWin);
        winningGroup.addActor(winValue);
        // The duration flags mark this as a big win. The group has zero size, so it is placed at
        // the machine's centre: (0, -10) with the layout above.
        winningGroup.addAction(sequence(delay(getEndingDuration(winningValue, true, false)), Actions.removeActor()));
        winningGroup.setPosition(slotMachine.getWidth() / 2 + slotMachine.getX(), slotMachine.getHeight() / 2 + slotMachine.getY(), Align.center);

        addToRoot(winningGroup, false);
    }

    @Override
    public void animateBreakJar(long winningValue) {
        App.playSound("win");

        final Group winningGroup = new Group();
        final Group winJarLabel = new Group();

        VisImage hsLightRay = new VisImage(App.getDrawable("hs_light_ray"));
        hsLightRay.setPosition(0, 0, Align.center);
        hsLightRay.addAction(forever(Actions.rotateBy(360, 3)));
        hsLightRay.setOrigin(Align.center);

        winJarLabel.addActor(hsLightRay);

        VisImage jarLabel = new VisImage(App.getDrawable("gold_jar"));
        jarLabel.setPosition(0, 0, Align.center);
        winJarLabel.addActor(jarLabel);

        VisImage breakJarLabel = new VisImage(App.getDrawable("ee_break_jar"));
        breakJarLabel.setPosition(0, 0, Align.center);
        winJarLabel.addActor(breakJarLabel);
        // A Group's origin defaults to (0,0) and its children are centred on that point, so the
        // 0.5-second pulse scales the jar and ray about their common centre.
        winJarLabel.addAction(forever(sequence(
                scaleTo(1.1f, 1.1f, 0.25f),
                scaleTo(1, 1, 0.25f)
        )));

        winningGroup.addActor(winJarLabel);

        winningGroup.setPosition(0, 0, Align.center);

        VisLabel winAmountLabel = createWinAmountLabel(winningValue);
        winAmountLabel.setPosition(0, -140, Align.center);
        winningGroup.addActor(winAmountLabel);
        // The duration flags mark this as a jar break rather than a big win.
        winningGroup.addAction(sequence(delay(getEndingDuration(winningValue, false, true)), Actions.removeActor()));

        addToRoot(winningGroup, false);
    }

    @Override
    public String getSoundSpinning() {
        return "spinning";
    }

    @Override
    public ChatBox createChatBox() throws Exception {
        // Sets the chatBox field as well as returning it. The padding is top 52, left 52, bottom
        // 28 and right 52.
        chatBox = new ChatBox((byte) 102);
        chatBox.background(App.getDrawable("bg_dialog_ee"));
        chatBox.pad(52, 52, 28.0f, 52);
        return chatBox;
    }

    @Override
    public void toggleChatBoxVisibility() {
        // Cancels any slide still running, so an open and a close started close together do not
        // fight over the panel's position.
        clearActions();

        if (chatBox != null)
            addAction(sequence(moveTo(0, 0, 0.5f), Actions.run(new Runnable() {
                @Override
                public void run() {
                    removeChatBox();
                }
            })));
        else {
            // If the base toggle created a chat box, it is centred at x = 860, spanning 610..1110,
            // off to the right. Moving the panel 520 left brings it to 90..590.
            super.toggleChatBoxVisibility();
            if (chatBox != null) {
                chatBox.setSize(500, 560);
                chatBox.setPosition(860, -16, Align.center);
                addAction(moveTo(-520, 0, 0.5f));
            }
        }
    }

    private VisLabel createWinAmountLabel(long winningValue) {
        // Prefixes the formatted amount with "+" and uses the large named label style.
        final String text = "+" + StringUtil.formatLongMoney(winningValue);
        return new VisLabel(text, "utm-colossalis-b-57");
    }

    @Override
    public VisTextButton createBetLineDialogSelectButton(String title) {
        // title is a string key; the localised text is uppercased.
        final VisTextButton r = new VisTextButton(App.getString(title).toUpperCase(), "btn_bronze");
        r.setSize(120, 61);
        return r;
    }

    @Override
    public BetLineButton createBetLineDialogButton(BetLine betLine) {
        NinePatchDrawable drawable = ((NinePatchDrawable) App.getDrawable("box"));
        // Up, down and checked drawables: the grey tint for up, the light tint for pressed and
        // checked. The four ints are line colour, background square colour, unchecked label colour
        // and checked label colour, in BetLineButton's order.
        return new BetLineButton(this, betLine, new Button.ButtonStyle(drawable.tint(new Color(0xaaa8a0ff)),
                                                                       drawable.tint(new Color(0xfffcf6ff)),
                                                                       drawable.tint(new Color(0xfffcf6ff))),
                0xce8b4aff, 0x5c2914ff, 0x7c4924ff, 0xeec000ff);
    }

    @Override
    public Window.WindowStyle createSelectBetLineDialogStyle() {
        Window.WindowStyle windowStyle = VisUI.getSkin().get("default", Window.WindowStyle.class);
        // Works on a copy, so changing background and title colour leaves the skin's shared
        // default style as it is.
        Window.WindowStyle r = new Window.WindowStyle(windowStyle);

        r.background = App.getDrawable("bg_dialog_ee");
        r.titleFontColor = new Color(0xffffccff);
        r.stageBackground = windowStyle.stageBackground;
        return r;
    }

    @Override
    public void formatSelectBetLineDialog(AppDialog selectBetLineDialog) {
        super.formatSelectBetLineDialog(selectBetLineDialog);

        // format content table
        selectBetLineDialog.getContentTable().pad(120, 40, 20, 30);
    }

    @Override
    public int getLineButtonHPad() {
        return 10;
    }

    @Override
    public int getLineButtonVPad() {
        return -25;
    }

    @Override
    public String getFunctionalButtonBg() {
        return "btn_square_bronze";
    }

    @Override
    public float getMachineHSpace() {
        return 177.6f;
    }

    @Override
    public float getMachineVSpace() {
        return 144.3f;
    }
}
