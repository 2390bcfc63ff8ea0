/*
 * Supplies the sizes, styles and widgets of a three-reel, three-row slot panel through SlotPanel's
 * overrides. init adds two captions, and layoutUI then places every widget by offsets from the
 * background's centre, which acts as the origin. The three win animations share one routine that
 * builds a group over the machine and removes it after a delay. The game code given to the
 * constructor is what getCode returns. The captions are made in init and positioned in layoutUI,
 * so init has to run before the first layout.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Disposable;
import com.tellelor.game.App;
import com.tellelor.game.callback.ShowSlot3x3HelpCallback;
import com.tellelor.game.callback.ShowSlotRemoteDataCallback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.VHSkin;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTextButton;

/**
 * Slot panel with three reels of three rows, drawn with the "hs_" asset set. It floats in a
 * SlotNakedDialog, which disposes it when it leaves the stage, so dispose releases the background.
 * Everything is laid out from the centre of the background image.
 */
public class HolySwordSlotPanel extends SlotPanel implements Disposable {
    /**
     * Each caption is followed on its row by a value label: totalBetAmtDesc by totalBetLabel and
     * winValueDesc by winAmountLabel.
     */
    private VisLabel totalBetAmtDesc, winValueDesc;
    private final String gameCode;

    public HolySwordSlotPanel(String code) {
        gameCode = code;
    }

    @Override
    public String getCode() {
        return gameCode;
    }

    @Override
    public int getReelCount() {
        return 3;
    }

    @Override
    public int getLineCount() {
        return 3;
    }

    @Override
    public int getNumOfSprite() {
        return 6;
    }

    @Override
    public float getMachineHSpace() {
        return 140;
    }

    @Override
    public float getMachineVSpace() {
        return 120;
    }

    @Override
    public int getLineButtonHPad() {
        return 36;
    }

    @Override
    public int getLineButtonVPad() {
        return -40;
    }

    @Override
    public SlotMachine createSlotMachine() {
        SlotMachine slotMachine = super.createSlotMachine();
        // 3 × 140 by 3 × 120, the reels re-centred by the resize.
        slotMachine.pack();
        // Centres the packed machine 30 above the background's centre; with its 420 by 360 size it
        // spans x from -210 to 210 and y from -150 to 210.
        slotMachine.setPosition(0, 30, Align.center);
        return slotMachine;
    }

    @Override
    public void init() {
        // The base setup runs before the two captions are added.
        super.init();
        totalBetAmtDesc = new VisLabel(App.getString("SLOT.BET_AMT"), getHsLabelStyle());
        addToRoot(totalBetAmtDesc, false);
        winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"), getHsLabelStyle());
        addToRoot(winValueDesc, false);
    }

    @Override
    public void layoutUI() throws Exception {
        // The base layout runs first, so any position it gives these same actors is overwritten
        // below.
        super.layoutUI();

        // These are edges relative to the centre: with a 1000-wide background, left is -500 and
        // right is 500, and top is half the height.
        float left = -bg.getWidth() / 2, right = bg.getWidth() / 2, top = bg.getHeight() / 2;

        potAmountLabel.setSize(240, 56);
        potAmountLabel.setAlignment(Align.center);
        potAmountLabel.setPosition(0, top - 40, Align.center);
        availableBalanceButton.setSize(220, 48);
        // The balance button shares the pot label's row, with its centre 140 in from the left
        // edge.
        availableBalanceButton.setPosition(left + 140, top - 40, Align.center);

        // The function column sits inside the right edge, clear of the right line buttons.
        findActor("function_ic_trophy").setPosition(right - 60, 170, Align.center);
        // The column steps down by 80: trophy at 170, history at 90 and help at 10. findActor
        // returns null for an unknown name, so these buttons must exist before layout.
        findActor("function_ic_history").setPosition(right - 60, 90, Align.center);
        findActor("function_ic_help").setPosition(right - 60, 10, Align.center);

        // Each label starts after the previous one, so they must already have their text size.
        totalBetAmtDesc.setPosition(left + 80, -180, Align.left);
        // setPosition with Align.left leaves the left edge in getX, so with the caption at -420
        // and 100 wide, the value label starts at -308.
        totalBetLabel.setPosition(totalBetAmtDesc.getX() + totalBetAmtDesc.getWidth() + 12, -180, Align.left);
        // The win caption starts 40 right of the centre, which puts the win pair on the right half
        // of the same row.
        winValueDesc.setPosition(40, -180, Align.left);
        winAmountLabel.setPosition(winValueDesc.getX() + winValueDesc.getWidth() + 12, -180, Align.left);

        // Bottom row: line button and bet buttons from the left, spin button at the right with the
        // two check boxes stacked before it.
        float y = -245;
        selectBetLineButton.setPosition(left + 80, y, Align.left);
        // Each button is 100 wide with an 8 gap, so the first bet button starts 108 after the line
        // button's left edge and each later one 108 after that.
        float x = selectBetLineButton.getX() + selectBetLineButton.getWidth() + 8;
        for (Button button : betAmountButtons) {
            button.setPosition(x, y, Align.left);
            x += button.getWidth() + 8;
        }
        // The spin button's centre sits 80 in from the right edge and 15 above the row.
        spinButton.setPosition(right - 80, y + 15, Align.center);
        // Here getX is the left edge of the 120-wide spin button, right - 140, so both 140-wide
        // boxes end at right - 156, one 25 above the row and one 25 below it.
        quickSpinCheckBox.setPosition(spinButton.getX() - 16, y + 25, Align.right);
        autoSpinCheckBox.setPosition(spinButton.getX() - 16, y - 25, Align.right);
    }

    @Override
    public void addFunctionalButtons() {
        // Trophy and history request remote data by these command codes; help shows the 3x3 help
        // with its own image.
        addFunctionalButton("ic_trophy", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
        addFunctionalButton("ic_history", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));
        addFunctionalButton("ic_help", new ShowSlot3x3HelpCallback(this, "bg_holy_sword_help"));
    }

    @Override
    public int getFunctionalButtonFgColor() {
        // This is the same colour value the captions get from getHsLabelStyle.
        return 0xf4dc04ff;
    }

    @Override
    public String getFunctionalButtonBg() {
        return "hs_functional_btn";
    }

    @Override
    public VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle() {
        return VisUI.getSkin().get("btn_balance_star", VisTextButton.VisTextButtonStyle.class);
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetAmountButtonStyle() {
        return VisUI.getSkin().get("al_btn_style", VisTextButton.VisTextButtonStyle.class);
    }

    @Override
    public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, int amount) {
        VisTextButton button = super.createBetAmountButton(style, amount);
        // Resized to match the line button's 100 by 56, which gives the 108 step between buttons
        // in layoutUI.
        button.setSize(100, 56);
        return button;
    }

    @Override
    public VisTextButton.VisTextButtonStyle createBetLineButtonStyle() {
        // A new style is built on each call. Over and checked share one drawable and the white
        // font, so a hovered line button looks the same as a checked one.
        VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
        style.up = App.getDrawable("al_btn_bg_line");
        style.over = App.getDrawable("al_btn_bg_line_tk");
        style.checked = App.getDrawable("al_btn_bg_line_tk");
        style.font = VisUI.getSkin().getFont("b-tiny");
        style.fontColor = new Color(0xf3ca6eff);
        style.checkedFontColor = new Color(0xffffffff);
        style.overFontColor = new Color(0xffffffff);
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

    private Label.LabelStyle getHsLabelStyle() {
        return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xf4dc04ff));
    }

    @Override
    public Button createSelectBetLineButton() {
        // The button's own text is the selected line count, shown below this caption.
        VisLabel caption = new VisLabel(App.getString("SLOT.LINE"), getHsLabelStyle());
        // (50, 42) centres the caption across the 100 by 56 button near its top; padTop(20) pushes
        // the button's own text, the line count, below it.
        caption.setPosition(50, 42, Align.center);
        VisTextButton button = App.createTextButton("", "hs_select_betline", null);
        button.setSize(100, 56);
        button.addActor(caption);
        button.getLabelCell().padTop(20);
        return button;
    }

    @Override
    public Button createSpinButton() {
        VisTextButton spinButton = App.createTextButton(App.getString("SLOT.SPIN"), "btn_al_spin", null);
        spinButton.setSize(120, 90);
        return spinButton;
    }

    @Override
    public Button createAutoSpinCheckBox() {
        return createHsCheckBox(App.getString("SLOT.AUTO_SPIN"), "auto_spin_checkbox");
    }

    @Override
    public Button createQuickSpinCheckBox() {
        return createHsCheckBox(App.getString("SLOT.QUICK_SPIN"), "quick_spin_checkbox");
    }

    private VisCheckBox createHsCheckBox(String text, String name) {
        // Both boxes come out 140 by 44, which the right-aligned stacking in layoutUI works from.
        VisCheckBox.VisCheckBoxStyle style = new VisCheckBox.VisCheckBoxStyle();
        style.checked = App.getDrawable("al_checkbox_on");
        style.up = App.getDrawable("al_checkbox_off");
        style.font = VisUI.getSkin().getFont("b-tiny");
        style.fontColor = new Color(0xf3ca6eff);
        VisCheckBox checkBox = new VisCheckBox(text, style);
        checkBox.setSize(140, 44);
        checkBox.setName(name);
        return checkBox;
    }

    @Override
    public void animateNormalWin(long winAmount) {
        animateWin(null, winAmount, false, false);
    }

    @Override
    public void animateBigWin(long winAmount) {
        animateWin("big_win", winAmount, true, false);
    }

    @Override
    public void animateBreakJar(long winAmount) {
        animateWin("al_break_jar", winAmount, false, true);
    }

    /**
     * A turning light with the amount over the machine, plus a pulsing image for a big win or a
     * jar break. It removes itself after the ending duration.
     */
    private void animateWin(String imageName, long winAmount, boolean bigWin, boolean breakJar) {
        // Only a normal win passes no image, so it alone plays the draw sound.
        App.playSound(imageName == null ? "draw" : "win");

        Group group = new Group();
        VisImage lightRay = new VisImage(App.getDrawable("hs_light_ray"));
        lightRay.setOrigin(Align.center);
        lightRay.setPosition(0, 0, Align.center);
        // The light turns once every 3 seconds for as long as the group lives.
        lightRay.addAction(Actions.forever(Actions.rotateBy(360, 3)));
        group.addActor(lightRay);

        if (imageName != null) {
            VisImage image = new VisImage(App.getDrawable(imageName));
            image.setOrigin(Align.center);
            image.setPosition(0, 30, Align.center);
            // The image pulses to 110% and back in half a second, around the centre set by
            // setOrigin.
            image.addAction(Actions.forever(Actions.sequence(
                    Actions.scaleTo(1.1f, 1.1f, .25f),
                    Actions.scaleTo(1, 1, .25f))));
            group.addActor(image);
        }

        VisLabel label = new VisLabel("+" + StringUtil.formatLongMoney(winAmount), "utm-colossalis-b-57");
        // With no image, the amount sits near the centre of the light; otherwise it sits 100
        // below, under the image placed 30 above.
        label.setPosition(0, imageName == null ? 10 : -100, Align.center);
        group.addActor(label);

        // This delay, taken from getEndingDuration, is the only use of bigWin and breakJar here.
        // Removing the group takes it off the stage, which also stops its endless actions.
        group.addAction(Actions.sequence(
                Actions.delay(getEndingDuration(winAmount, bigWin, breakJar)),
                Actions.removeActor()));
        // The group is centred on the machine's current bounds, so the effect follows wherever the
        // layout put the machine.
        group.setPosition(slotMachine.getX() + slotMachine.getWidth() / 2, slotMachine.getY() + slotMachine.getHeight() / 2);
        addToRoot(group, false);
    }

    @Override
    public VisTextButton createBetLineDialogSelectButton(String actionCode) {
        return new VisTextButton(App.getString(actionCode).toUpperCase(), "hs_select_betline");
    }

    @Override
    public BetLineButton createBetLineDialogButton(BetLine betLine) {
        // "box" must be a nine-patch; the tints fill the up, down and checked states.
        NinePatchDrawable bg = (NinePatchDrawable) App.getDrawable("box");
        // Down and checked share one tint. Each tint call returns a new drawable, so the box
        // drawable itself stays uncoloured.
        Button.ButtonStyle style = new Button.ButtonStyle(
                bg.tint(new Color(0x000309ff)), bg.tint(new Color(0x1b1e5bff)), bg.tint(new Color(0x1b1e5bff)));
        return new BetLineButton(this, betLine, style, 0x3174b5ff, 0xa3d6ebff, 0xb9c2eaff, 0xa3d6ebff);
    }

    @Override
    public Window.WindowStyle createSelectBetLineDialogStyle() {
        // A copy, so the skin's default window style stays unchanged.
        Window.WindowStyle originalStyle = VisUI.getSkin().get("default", Window.WindowStyle.class);
        Window.WindowStyle style = new Window.WindowStyle(originalStyle);
        style.background = App.getDrawable("bg_dialog_al");
        style.titleFontColor = new Color(0xffffccff);
        return style;
    }

    @Override
    public void formatSelectBetLineDialog(AppDialog dialog) {
        // Set after the base formatting, these pads replace its content padding: top 100, left 40,
        // bottom 20, right 30.
        super.formatSelectBetLineDialog(dialog);
        // The large top pad keeps the lines below the background's title area.
        dialog.getContentTable().pad(100, 40, 20, 30);
    }

    @Override
    public void dispose() {
        destroyBg();
    }
}
