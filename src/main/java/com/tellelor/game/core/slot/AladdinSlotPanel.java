/*
 * Gives the 5x3 slot panel this game's look for whatever code it is built with. The overridden
 * factory methods supply styled buttons, labels, checkboxes, dialogs and the chat box, and
 * layoutUI then positions the fields the parent holds. Most of the bottom bar is chained left to
 * right, so each widget's position depends on the one before it. The win animations each build a
 * temporary group that removes itself after getEndingDuration. toggleChatBoxVisibility slides the
 * whole panel to open or close the chat box.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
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
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class AladdinSlotPanel extends SlotPanel5x3 {
    private VisLabel totalBetAmtDesc, winValueDesc;
    /**
     * getCode returns this, so one panel class serves any code passed to the constructor.
     */
    private final String gameCode;

    public AladdinSlotPanel(String code) {
        super();
        gameCode = code;
    }

    @Override
    public String getCode() {
        return gameCode;
    }

    @Override
    public SlotMachine createSlotMachine() {
        SlotMachine slotMachine = super.createSlotMachine();
        // The 869 by 429 machine is centred at (0, -2); layoutUI derives the bet-row start, the
        // side-button column and the big-win centre from these values.
        slotMachine.setSize(869, 429);
        slotMachine.setPosition(0, -2, Align.center);
        return slotMachine;
    }

    @Override
    public VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle() {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.font = VisUI.getSkin().getFont("b-medium");
        // The int is read as RGBA8888. Every Color literal in this class ends in ff, so all of
        // them are fully opaque.
        style.fontColor = new Color(0xfcff00ff);
        style.up = App.getDrawable("btn_balance_star");
        return style;
    }

    @Override
    public Label.LabelStyle createPotAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-small").background(App.getDrawable("al_bg_pot_amount")).fontColor(new Color(0xffe900ff));
    }

    @Override
    public Label.LabelStyle createTotalBetLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xffe900ff));
    }

    @Override
    public Label.LabelStyle createWinAmountLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xffe900ff));
    }

    @Override
    public Button createSelectBetLineButton() {
        return createAlTaggedButton(App.getString("SLOT.LINE"));
    }

    @Override
    public Button createSpinButton() {
        VisTextButton spinButton = App.createTextButton(App.getString("SLOT.SPIN"), "btn_al_spin", null);
        spinButton.setSize(176, 130.4f);
        return spinButton;
    }

    @Override
    public Button createAutoSpinCheckBox() {
        return createAlTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"), "auto_spin_checkbox", 166);
    }

    private VisCheckBox createAlTaggedCheckbox(String text, String tag, float btnWidth) {
        // Supplies the shared on and off textures for the auto-spin and quick-spin checkboxes.
        return createAlTaggedCheckbox(text, tag, "al_checkbox_on", "al_checkbox_off", btnWidth, 60);
    }

    private VisCheckBox createAlTaggedCheckbox(String text, String tag, String check, String up, float btnWidth, float btnHeight) {
        VisCheckBox.VisCheckBoxStyle checkBoxStyle = new VisCheckBox.VisCheckBoxStyle();
        checkBoxStyle.checked = App.getDrawable(check);
        checkBoxStyle.up = App.getDrawable(up);
        checkBoxStyle.font = VisUI.getSkin().getFont("tiny");
        // The checkbox itself has empty text; the visible caption is the child label added below,
        // drawn in the gold label style.
        VisCheckBox autoSpinButton = new VisCheckBox("", checkBoxStyle);
        autoSpinButton.setSize(btnWidth, 76);

        VisLabel autoSpinLabel = new VisLabel(text, getAlLabelStyle());
        // The label is the width minus 52 and is placed left-aligned at half its own width and
        // half the height. For example, width 166 gives a 114-wide label with its left edge at x
        // 57, vertically centred at y 38.
        float w = btnWidth - 52;
        float h = 76;
        autoSpinLabel.setSize(w, h);
        autoSpinLabel.setPosition(w / 2, h / 2, Align.left);
        autoSpinButton.addActor(autoSpinLabel);

        // The tag becomes the actor name, so the checkbox can later be found with findActor under
        // that name.
        autoSpinButton.setName(tag);
        return autoSpinButton;
    }

    @Override
    public Button createQuickSpinCheckBox() {
        return createAlTaggedCheckbox(App.getString("SLOT.QUICK_SPIN"), "quick_spin_checkbox", 168);
    }

    private VisTextButton createAlTaggedButton(String text) {
        VisLabel tag = new VisLabel(text, getAlLabelStyle());
        // 64.5 is half the 129 button width, so the caption is centred horizontally at height 51
        // within the 70-high button.
        tag.setPosition(64.5f, 51, Align.center);

        VisTextButton btn = App.createTextButton("", "al_select_betline", null);
        btn.setSize(129, 70);
        btn.addActor(tag);
        // This pads the button's own label cell, which holds empty text; the real caption is the
        // child label added above.
        btn.getLabelCell().padTop(20);
        return btn;
    }

    private Label.LabelStyle getAlLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xf3ca6eff));
    }

    @Override
    public void init() {
        super.init();
        // Both captions are created after super.init, and layoutUI places them beside
        // totalBetLabel and winAmountLabel.
        totalBetAmtDesc = new VisLabel(App.getString("ALADDIN.BET"), VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xdba451ff)));
        addToRoot(totalBetAmtDesc, true);
        winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"), VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xdba451ff)));
        addToRoot(winValueDesc, true);
    }

    @Override
    public void layoutUI() throws Exception {
        super.layoutUI();

        // baseX is 100 left of the machine's left half-width; width 869 gives -534.5. The
        // select-line button is centred there, and the bet captions start 200 to its right.
        float baseX = - slotMachine.getWidth() / 2 - 100;
        float x, y;

        bg.setPosition(0, 28, Align.center);

        // The row at y -245 is chained: each label's left edge is the previous label's right edge
        // plus 20, except for a 150 gap between the bet amount and the win caption.
        totalBetAmtDesc.setPosition(200 + baseX, -245, Align.left);
        totalBetLabel.setPosition(totalBetAmtDesc.getX() + totalBetAmtDesc.getWidth() + 20, -245, Align.left);
        winValueDesc.setPosition(totalBetLabel.getX() + totalBetLabel.getWidth() + 150, -245, Align.left);
        winAmountLabel.setPosition(winValueDesc.getX() + winValueDesc.getWidth() + 20, -245, Align.left);

        // y is assigned inline and reused for the bet buttons and both checkboxes, which all sit
        // on the row at -312.
        selectBetLineButton.setPosition(baseX, y = -312, Align.center);
        x = selectBetLineButton.getX() + 8 + selectBetLineButton.getWidth();

        // Bet buttons start 8 right of the select-line button and step by their own width plus 8.
        // With the 129-wide buttons from createBetAmountButton, each step is 137.
        for (int i = 0; i < betAmountButtons.length; i++) {
            betAmountButtons[i].setPosition(x + i * (betAmountButtons[i].getWidth() + 8), y, Align.left);
        }

        // At least one bet button is required here; an empty array makes the index -1 and throws
        // ArrayIndexOutOfBoundsException.
        Button lastBtn = betAmountButtons[betAmountButtons.length - 1];
        quickSpinCheckBox.setPosition(lastBtn.getX() + lastBtn.getWidth(), y, Align.left);
        autoSpinCheckBox.setPosition(quickSpinCheckBox.getX() + quickSpinCheckBox.getWidth(), y, Align.left);
        // Spin sits 20 past the auto-spin checkbox and is centred lower, at -332, than the rest of
        // the row.
        spinButton.setPosition(autoSpinCheckBox.getX() + autoSpinCheckBox.getWidth() + 20, -332, Align.left);

        // Pot amount and balance mirror each other around x 0: the pot is at clientWidth/2 - 360
        // and the balance at its negation, both 46 below half the client height.
        float centerX = App.clientWidth / 2 - 360;
        potAmountLabel.setSize(258, 75);
        potAmountLabel.setPosition(centerX, App.clientHeight / 2 - 46, Align.center);
        potAmountLabel.setAlignment(Align.center);

        availableBalanceButton.setSize(258, 53);
        availableBalanceButton.setPosition(- centerX, App.clientHeight / 2 - 46, Align.center);

        // The four side buttons form a column 90 right of the machine, spaced 100 apart from y 180
        // down to -120. findActor returns null for an unknown name, so each of these actors must
        // exist before layoutUI runs.
        x = slotMachine.getX() + slotMachine.getWidth() + 90;
        findActor("function_ic_chat").setPosition(x, 180, Align.left);
        findActor("function_ic_trophy").setPosition(x, 80, Align.left);
        findActor("function_ic_history").setPosition(x, -20, Align.left);
        findActor("function_ic_help").setPosition(x, -120, Align.left);
    }

    @Override
    public Button[] createBetAmountButtons() {
        // One button is made per value, in the order getBetAmountValues returns them, and all
        // share a single style object; layoutUI places them in the same order.
        int[] values = getBetAmountValues();
        Button[] returnVal = new Button[values.length];
        VisTextButton.VisTextButtonStyle style = createBetAmountButtonStyle();
        for (int i = 0, len = values.length; i < len; i++) {
            returnVal[i] = createBetAmountButton(style, values[i]);
        }
        return returnVal;
    }

    @Override
    public void addFunctionalButtons() {
        // The chat button toggles the chat box on the panel itself, while the trophy and history
        // buttons pass a list code to ShowSlotRemoteDataCallback.
        Callback callback = new Callback() {
            @Override
            public void call() {
                toggleChatBoxVisibility();
            }
        };
        addFunctionalButton("ic_chat", callback);
        addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
        addFunctionalButton("ic_help", new ShowSlot5x3HelpCallback(this, "bg_table_bonus", "bg_dialog_al"));
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetLineButtonStyle() {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.up = App.getDrawable("al_btn_bg_line");
        style.over = App.getDrawable("al_btn_bg_line_tk");
        // Hover and checked share the highlighted texture and white text, so a selected line looks
        // the same as a hovered one.
        style.checked = App.getDrawable("al_btn_bg_line_tk");
        style.font = VisUI.getSkin().getFont("b-tiny");
        style.fontColor = new Color(0xf3ca6eff);
        style.checkedFontColor = new Color(0xffffffff);
        style.overFontColor = new Color(0xffffffff);
        return style;
    }

    @Override
    public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, int amount) {
        VisTextButton button = super.createBetAmountButton(style, amount);
        // Replaces the size the parent gives with 129 by 70, matching the select-line button.
        button.setSize(129, 70);
        return button;
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetAmountButtonStyle() {
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.up = App.getDrawable("al_btn_up");
        style.checked = App.getDrawable("al_btn_checked");
        style.font = VisUI.getSkin().getFont("b-small");
        style.fontColor = new Color(0xefcd14ff);
        return style;
    }

    @Override
    public void animateNormalWin(long amount) {
        App.playSound("draw");

        // The light ray spins once every 3 seconds forever; it stops only when its whole group is
        // removed after getEndingDuration(amount, false, false).
        VisImage lightRay = new VisImage(App.getDrawable("hs_light_ray"));
        // The origin is set to the centre so that rotateBy turns the ray around its middle rather
        // than its corner.
        lightRay.setOrigin(Align.center);
        lightRay.setPosition(0, 0, Align.center);
        lightRay.addAction(Actions.forever(Actions.rotateBy(360, 3)));

        Group root = new Group();
        root.addActor(lightRay);

        VisLabel label = createWinAmountLabel(amount);
        label.setPosition(0, 10, Align.center);
        root.addActor(label);

        // The group removes itself once the delay passes, so the animation needs no other cleanup.
        root.addAction(Actions.sequence(
                Actions.delay(getEndingDuration(amount, false, false)),
                Actions.removeActor()
        ));
        root.setPosition(0, 0, Align.center);
        addToRoot(root, false);
    }

    @Override
    public void animateBigWin(long amount) {
        // Unlike the normal win, this group is centred on the machine's middle and adds a big-win
        // image that scales to 1.1 and back every half second.
        App.playSound("win");

        VisImage lightRay = new VisImage(App.getDrawable("hs_light_ray"));
        lightRay.setOrigin(Align.center);
        lightRay.setPosition(0, 50, Align.center);
        lightRay.addAction(Actions.forever(Actions.rotateBy(360, 3)));

        VisImage txt = new VisImage(App.getDrawable("big_win"));
        txt.setOrigin(Align.center);
        txt.setPosition(0, 50, Align.center);
        txt.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, .25f),
                Actions.scaleTo(1, 1, .25f)
        )));

        VisLabel label = createWinAmountLabel(amount);
        label.setPosition(0, -100, Align.center);

        Group root = new Group();
        root.addActor(lightRay);
        root.addActor(txt);
        root.addActor(label);
        root.addAction(Actions.sequence(
                Actions.delay(getEndingDuration(amount, true, false)),
                Actions.removeActor()
        ));
        // The centre is the machine's bottom-left corner plus half its size. With the 869 by 429
        // machine centred at (0, -2), this gives (0, -2).
        root.setPosition(
                slotMachine.getWidth() / 2 + slotMachine.getX(),
                slotMachine.getHeight() / 2 + slotMachine.getY(),
                Align.center
        );
        addToRoot(root, false);
    }

    @Override
    public void animateBreakJar(long amount) {
        // For the jar break, getEndingDuration receives its third flag as true and its second as
        // false, the reverse of the big win.
        App.playSound("win");

        Group root = new Group();

        Group jar = new Group();

        VisImage lightRay = new VisImage(App.getDrawable("hs_light_ray"));
        lightRay.setPosition(0, 0, Align.center);
        lightRay.addAction(Actions.forever(Actions.rotateBy(360, 3)));
        lightRay.setOrigin(Align.center);
        jar.addActor(lightRay);

        VisImage jarImg = new VisImage(App.getDrawable("al_break_jar"));
        jarImg.setPosition(0, 30, Align.center);
        jar.addActor(jarImg);

        // The pulse is on the jar group, so the ray and the jar image scale together while the
        // amount label stays still.
        jar.addAction(Actions.forever(Actions.sequence(
                Actions.scaleTo(1.1f, 1.1f, .25f),
                Actions.scaleTo(1, 1, .25f)
        )));

        root.addActor(jar);
        root.setPosition(0, 0, Align.center);

        VisLabel amountLb = createWinAmountLabel(amount);
        amountLb.setPosition(0, -160, Align.center);
        root.addActor(amountLb);

        root.addAction(Actions.sequence(
                Actions.delay(getEndingDuration(amount, false, true)),
                Actions.removeActor()
        ));

        addToRoot(root, false);
    }

    @Override
    public ChatBox createChatBox() throws Exception {
        // The box is stored in the chatBox field as well as returned; toggleChatBoxVisibility
        // tests that field to tell whether the box is open.
        chatBox = new ChatBox((byte) 102);
        Drawable bg = App.getDrawable("bg_dialog_al");
        chatBox.background(bg);
        chatBox.pad(40, 30, 30, 30);
        return chatBox;
    }

    @Override
    public void toggleChatBoxVisibility() {
        // Pending panel actions are cleared first, so a slide or removal left running from an
        // earlier toggle cannot finish after this one.
        clearActions();
        if(chatBox != null) {
            // Closing: the panel slides back to x 0 over half a second, and only then is the chat
            // box removed.
            addAction(Actions.sequence(
                    Actions.moveTo(0, 0, .5f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            removeChatBox();
                        }
                    })
            ));
        } else {
            // Opening: the parent creates the box; if it exists afterwards, it is sized 500 by
            // 560, placed at x 860, and the panel slides 520 to the left over half a second.
            super.toggleChatBoxVisibility();
            if(chatBox != null) {
                chatBox.setSize(500, 560);
                chatBox.setPosition(860, -16, Align.center);
                addAction(Actions.moveTo(-520, 0, .5f));
            }
        }
    }

    private VisLabel createWinAmountLabel(long amount) {
        // All three win animations use this label: a leading plus sign and the amount formatted by
        // StringUtil.formatLongMoney, in the large display style.
        String txt = "+" + StringUtil.formatLongMoney(amount);
        return new VisLabel(txt, "utm-colossalis-b-57");
    }

    @Override
    public String getFunctionalButtonBg() {
        return "al_btn_functional";
    }

    @Override
    public int getFunctionalButtonFgColor() {
        return 0xf3ca6eff;
    }

    @Override
    public String getSoundSpinning() {
        return "spinning";
    }

    @Override
    public int getLineButtonVPad() {
        return -44;
    }

    @Override
    public int getLineButtonHPad() {
        return 29;
    }

    @Override
    public int getLineButtonDeltaY() {
        return -8;
    }

    @Override
    public VisTextButton createBetLineDialogSelectButton(String actionCode) {
        // The caption is the localized text for actionCode in upper case, on a fixed 120 by 61
        // button.
        VisTextButton btn = new VisTextButton(App.getString(actionCode).toUpperCase(), "al_select_betline_style");
        btn.setSize(120, 61);
        return btn;
    }

    @Override
    public BetLineButton createBetLineDialogButton(BetLine lineData) {
        NinePatchDrawable bg = (NinePatchDrawable) App.getDrawable("box");
        // One nine-patch is tinted three ways: dark for up, and the same lighter tint for the down
        // and checked states, so pressed and selected lines look alike.
        Button.ButtonStyle box = new Button.ButtonStyle(
                bg.tint(new Color(0x000309ff)), bg.tint(new Color(0x1b1e5bff)), bg.tint(new Color(0x1b1e5bff)));
        return new BetLineButton(this, lineData, box, 0x3174b5ff, 0xa3d6ebff, 0xb9c2eaff, 0xa3d6ebff);
    }

    @Override
    public Window.WindowStyle createSelectBetLineDialogStyle() {
        Window.WindowStyle originalStyle = VisUI.getSkin().get("default", Window.WindowStyle.class);

        // The skin's default window style is copied, so only the copy gets the new background and
        // title colour; stageBackground is carried over from the original.
        Window.WindowStyle returnVal = new Window.WindowStyle(originalStyle);
        returnVal.background = App.getDrawable("bg_dialog_al");
        returnVal.titleFontColor = new Color(0xffffccff);
        returnVal.stageBackground = originalStyle.stageBackground;
        return returnVal;
    }

    @Override
    public void formatSelectBetLineDialog(AppDialog dialog) {
        super.formatSelectBetLineDialog(dialog);
        // The content padding is applied after the parent's formatting, so these values replace
        // any padding it set.
        dialog.getContentTable().pad(100, 40, 20, 30);
    }

    @Override
    public float getMachineHSpace() {
        return 173.8f;
    }

    @Override
    public float getMachineVSpace() {
        return 143;
    }

    /**
     * These return drawable names for the balance chip and star backgrounds.
     */
    public String getBgAvailableAmountChip() {
        return "al_available_amount_chip";
    }

    public String getBgAvailableAmountStar() {
        return "al_available_amount_star";
    }
}
