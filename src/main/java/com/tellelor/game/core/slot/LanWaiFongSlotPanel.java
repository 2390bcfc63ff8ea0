/*
 * Restyles the 5x3 slot panel: it sets sizes, fonts, colours and drawables for the machine,
 * balance, pot, bet, spin and checkbox controls, and adds its own win animations and a sliding
 * chat box. init adds two caption labels, and layoutUI, after the superclass layout, puts them
 * with the bet and win labels into an info table and places the controls relative to the client
 * half-sizes and the machine. addFunctionalButtons creates the side icons through
 * addFunctionalButton, which names each "function_" plus its icon. layoutUI finds the icons by
 * those names, so they must exist before it runs. Each win animation is a group that removes
 * itself after getEndingDuration.
 */
package com.tellelor.game.core.slot;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Button.ButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Window.WindowStyle;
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
import com.kotcrab.vis.ui.widget.VisCheckBox.VisCheckBoxStyle;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextButton.VisTextButtonStyle;

public class LanWaiFongSlotPanel extends SlotPanel5x3 {

	/**
	 * Returned by getCode; the dialog uses that code as its preferences name.
	 */
	private final String gameCode;
	/**
	 * Caption labels created in init and placed by layoutUI; they stay null until init runs.
	 */
	private VisLabel totalBetAmtDesc;
	private VisLabel winValueDesc;

	public LanWaiFongSlotPanel(final String gameCode) {
		this.gameCode = gameCode;
	}

	@Override
	public String getCode() {
		return gameCode;
	}

	@Override
	public SlotMachine createSlotMachine() {
		final SlotMachine slotMachine = super.createSlotMachine();
		// The machine is centred 20 px above the origin. The info table,
		// buttons and side icons in layoutUI are placed relative to this.
		slotMachine.setSize(798, 458);
		slotMachine.setPosition(0, 20, Align.center);
		return slotMachine;
	}

	@Override
	public VisTextButtonStyle createAvailableBalanceButtonStyle() {
		final VisTextButtonStyle btnStyle = new VisTextButtonStyle();
		btnStyle.font = VisUI.getSkin().getFont("b-medium");
		btnStyle.fontColor = new Color(0xfcff00ff);
		btnStyle.up = App.getDrawable("btn_balance_star");
		return btnStyle;
	}

	@Override
	public LabelStyle createPotAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-small").background(App.getDrawable("al_bg_pot_amount"))
				.fontColor(new Color(0xffe900ff));
	}

	@Override
	public LabelStyle createTotalBetLabelStyle() {
		return VHSkin.createLabelStyle("b-large").fontColor(new Color(0xffe900ff));
	}

	@Override
	public LabelStyle createWinAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-large").fontColor(new Color(0xffe900ff));
	}

	@Override
	public Button createSelectBetLineButton() {
		return createAlTaggedButton(App.getString("SLOT.LINE"));
	}

	@Override
	public Button createSpinButton() {
		final VisTextButton btn = App.createTextButton("", "btn_lwf_spin", null);
		btn.setSize(234f, 176f);
		return btn;
	}

	@Override
	public Button createAutoSpinCheckBox() {
		return createTsTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"), "auto_spin_checkbox", "ts_checkbox_off",
				"ts_auto_checkbox_on");
	}

	/**
	 * The up drawable shows when unchecked and the checked drawable when on; the name lets the box
	 * be found by name.
	 */
	private VisCheckBox createTsTaggedCheckbox(String text, String name, String up, String checked) {
		final VisCheckBoxStyle style = new VisCheckBoxStyle();
		style.checked = App.getDrawable(checked);
		style.up = App.getDrawable(up);
		style.fontColor = new Color(0xf3ca6eff);
		style.font = VisUI.getSkin().getFont("b-small");
		final VisCheckBox cb = new VisCheckBox(text, style);
		cb.setSize(153, 43);
		cb.setName(name);
		return cb;
	}

	private VisCheckBox createAlTaggedCheckbox(String text, String name, float width) {
		return createAlTaggedCheckbox(text, name, "al_checkbox_on", "al_checkbox_off", width, 60f);
	}

	private VisCheckBox createAlTaggedCheckbox(String text, String name,
			String checkedImage, String upImage, float width, float height) {
		VisCheckBoxStyle cbStyle = new VisCheckBoxStyle();
		cbStyle.checked = App.getDrawable(checkedImage);
		cbStyle.up = App.getDrawable(upImage);
		cbStyle.font = VisUI.getSkin().getFont("tiny");
		// The box gets empty text and a separate label child carries the caption, so the caption
		// can be positioned freely.
		final VisCheckBox cb = new VisCheckBox("", cbStyle);
		cb.setSize(width, 76);

		final VisLabel lb = new VisLabel(text, getAlLabelStyle());
		// The label is the checkbox width less 52 px for the box image. For example, width 200
		// gives a 148 px label whose left edge is at 74 and whose centre is at 38, half of the 76
		// px height.
		final float lbWidth = width - 52;
		lb.setSize(lbWidth, 76);
		lb.setPosition(lbWidth / 2, 38, Align.left);
		cb.addActor(lb);

		cb.setName(name);
		return cb;
	}

	@Override
	public Button createQuickSpinCheckBox() {
		return createTsTaggedCheckbox(App.getString("SLOT.QUICK_SPIN"), "quick_spin_checkbox", "ts_checkbox_off",
				"ts_quick_checkbox_on");
	}

	private VisTextButton createAlTaggedButton(String text) {
		final VisLabel lb = new VisLabel(text, getAlLabelStyle());
		// The point 60 is half of the 120 px button width set below, so the label sits centred
		// horizontally above the button's own empty text.
		lb.setPosition(60, 47, Align.center);

		VisTextButton btn = App.createTextButton("", "lwf_select_betline_style", null);
		btn.setSize(120f, 78f);
		btn.addActor(lb);
		btn.getLabelCell().padTop(32f);
		return btn;
	}

	private LabelStyle getAlLabelStyle() {
		return VHSkin.createLabelStyle("b-large").fontColor(new Color(0xf3ca6eff));
	}

	@Override
	public void init() {
		super.init();
		// Created here rather than in layoutUI so they already exist when layoutUI adds them to
		// the info table.
		totalBetAmtDesc = new VisLabel(App.getString("ALADDIN.BET"),
				VHSkin.createLabelStyle("b-large").fontColor(new Color(0xdba451ff)));
		addToRoot(totalBetAmtDesc, true);
		winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"),
				VHSkin.createLabelStyle("b-large").fontColor(new Color(0xdba451ff)));
		addToRoot(winValueDesc, true);
	}

	@Override
	public void layoutUI() throws Exception {
		super.layoutUI();
		int clientHW = App.clientHW;
		int clientHH = App.clientHH;

		bg.setPosition(0, 28, Align.center);

		final VisTable infoTable = new VisTable();
		infoTable.setBackground("info_table_lwf");
		infoTable.setSize(435f, 159f);

		// Every cell is 120 px wide. The two empty rows leave space above the caption row, which
		// holds the bet and win captions, and the values go in the row below.
		infoTable.defaults().uniform().width(120f);
		infoTable.add();
		infoTable.row();
		infoTable.add();
		infoTable.row();
		infoTable.add(totalBetAmtDesc).center();
		infoTable.add(winValueDesc).center();
		infoTable.row();
		infoTable.add(totalBetLabel).center();
		infoTable.add(winAmountLabel).center();
		infoTable.row();

		// Centred 320 px below the origin, under the machine, which createSlotMachine centres 20
		// px above it.
		infoTable.setPosition(0, -320f, Align.center);
		addToRoot(infoTable, false);

		// (-clientHW, -clientHH) is used as the bottom-left corner. Each bet button starts 3 px
		// after the previous one. With clientHW 640, the 120 px line button is at -637, x becomes
		// -514, and button 1 is at -514 + 123 = -391.
		selectBetLineButton.setPosition(-clientHW + 3, -clientHH, Align.bottomLeft);
		float x = selectBetLineButton.getX() + selectBetLineButton.getWidth() + 3;

		for (int i = 0; i < betAmountButtons.length; i++) {
			betAmountButtons[i].setPosition(x + i * (betAmountButtons[i].getWidth() + 3), -clientHH, Align.bottomLeft);
		}

		// Both checkboxes end 40 px left of the spin button. Quick spin sits 6 px above auto spin:
		// spinY + 3 + 43 + 6 = spinY + 52.
		spinButton.setPosition(clientHW, -clientHH, Align.bottomRight);
		autoSpinCheckBox.setPosition(spinButton.getX() - 40, spinButton.getY() + 3, Align.bottomRight);
		quickSpinCheckBox.setPosition(spinButton.getX() - 40, autoSpinCheckBox.getY() + autoSpinCheckBox.getHeight() + 6f, Align.bottomRight);

		// With a client width of 1280, x is 400. The pot label is centred 400 px right of centre
		// and 46 px below the top edge, and the balance button is centred at the mirrored -400,
		// with its bottom 20 px above the pot label's bottom.
		x = (App.clientWidth / 2) - 240;

		potAmountLabel.setSize(258f, 75f);
		potAmountLabel.setPosition(x, App.clientHeight / 2 - 46, Align.center);
		potAmountLabel.setAlignment(Align.center);

		availableBalanceButton.setSize(285f, 52f);
		availableBalanceButton.setPosition(-x, potAmountLabel.getY() + 20f, Align.bottom);

		// The names come from addFunctionalButton ("function_" + icon). findActor returns null if
		// addFunctionalButtons has not run, and the setPosition calls then fail.
		final Actor fnForChat = findActor("function_ic_chat_lwf");
		// The icons are 160 px right of the machine's right edge and 120 px apart vertically. With
		// the machine as createSlotMachine sets it (798 wide, centred on 0), x is 399 + 160 = 559.
		x = slotMachine.getX() + slotMachine.getWidth() + 160;
		fnForChat.setPosition(x, 160, Align.left);
		findActor("function_ic_trophy_lwf").setPosition(x, 40, Align.left);
		findActor("function_ic_history_lwf").setPosition(x, -80, Align.left);
		findActor("function_ic_help_lwf").setPosition(x, -200, Align.left);
	}

	@Override
	public Button[] createBetAmountButtons() {

		// One button per value, in the same order, all sharing one style object.
		final int[] betAmtArr = getBetAmountValues();
		final Button[] betAmtBtnArr = new Button[betAmtArr.length];
		final VisTextButtonStyle style = createBetAmountButtonStyle();

		int j = 0;
		for (final int betAmount : betAmtArr) {
			betAmtBtnArr[j++] = createBetAmountButton(style, betAmount);
		}
		return betAmtBtnArr;
	}

	@Override
	public void addFunctionalButtons() {
		// The chat icon toggles the chat box. Trophy and history open remote lists keyed by their
		// strings, and help opens the 5x3 help with the bonus table drawable on the dialog
		// background.
		addFunctionalButton("ic_chat_lwf", new Callback() {

			@Override
			public void call() {
				toggleChatBoxVisibility();
			}
		});
		addFunctionalButton("ic_trophy_lwf", new ShowSlotRemoteDataCallback(this, "LIST_JAR_BREAK_LOG"));
		addFunctionalButton("ic_history_lwf", new ShowSlotRemoteDataCallback(this, "LIST_HISTORY"));

		String drawable = "bg_table_bonus";
		String background = "bg_dialog_al";

		addFunctionalButton("ic_help_lwf", new ShowSlot5x3HelpCallback(this, drawable, background));
	}

	@Override
	public VisImageButton addFunctionalButton(String icon, Callback callback) {
		// The name set here is the one layoutUI searches for. Every icon is 83 px square and is
		// added to the root with focused true.
		final VisImageButton btn = App
				.createImageButton(icon, getFunctionalButtonFgColor(), getFunctionalButtonBg(), callback);
		btn.setSize(83, 83);
		btn.setName("function_" + icon);
		addToRoot(btn, true);
		return btn;
	}

	@Override
	public VisTextButtonStyle createBetLineButtonStyle() {
		final VisTextButtonStyle btnStyle = new VisTextButtonStyle();
		btnStyle.up = App.getDrawable("btn_bg_line_lwf");
		// Hover and checked share the highlighted drawable and the white font colour.
		btnStyle.over = btnStyle.checked = App.getDrawable("btn_bg_line_lwf_tk");
		btnStyle.font = VisUI.getSkin().getFont("b-tiny");
		btnStyle.fontColor = new Color(0xf3ca6eff);
		btnStyle.checkedFontColor = btnStyle.overFontColor = new Color(0xffffffff);
		return btnStyle;
	}

	@Override
	public VisTextButton createBetAmountButton(VisTextButtonStyle style, int n) {
		final VisTextButton betBtn = super.createBetAmountButton(style, n);
		// Matches the 120x78 line button, so the 3 px steps in layoutUI give an even row.
		betBtn.setSize(120f, 78f);
		return betBtn;
	}

	@Override
	public VisTextButtonStyle createBetAmountButtonStyle() {
		final VisTextButtonStyle style = new VisTextButtonStyle();
		style.up = App.getDrawable("lwf_btn_up_blue");
		style.font = VisUI.getSkin().getFont("b-large");
		style.fontColor = new Color(0xa0890dff);
		style.checkedFontColor = new Color(0xefcd14ff);
		return style;
	}

	@Override
	public void animateNormalWin(final long value) {
		App.playSound("draw");
		final VisImage bgImage = new VisImage(App.getDrawable("hs_light_ray"));
		// The origin is set to the centre before rotating, so the ray spins in place instead of
		// around its corner.
		bgImage.setOrigin(Align.center);
		bgImage.setPosition(0, 0, Align.center);
		bgImage.addAction(Actions.forever(Actions.rotateBy(360, 3f)));

		final Group group = new Group();
		group.addActor(bgImage);

		final VisLabel winAmountLabel = createWinAmountLabel(value);
		winAmountLabel.setPosition(0, 10, Align.center);
		group.addActor(winAmountLabel);

		group.addAction(Actions.sequence(Actions.delay(getEndingDuration(value, false, false)),
				Actions.removeActor()));
		group.setPosition(0, 0, Align.center);
		addToRoot(group, false);
	}

	@Override
	public void animateBigWin(final long value) {
		App.playSound("win");
		final VisImage bgImage = new VisImage(App.getDrawable("hs_light_ray"));
		bgImage.setOrigin(Align.center);
		bgImage.setPosition(0, 50, Align.center);
		bgImage.addAction(Actions.forever(Actions.rotateBy(360, 3f)));

		final VisImage winImage = new VisImage(App.getDrawable("big_win"));
		winImage.setOrigin(Align.center);
		winImage.setPosition(0, 50, Align.center);
		// Grows to 1.1 and back every 0.5 s, without end, until the group is removed.
		winImage.addAction(Actions.forever(
				Actions.sequence(Actions.scaleTo(1.1f, 1.1f, .25f),
						Actions.scaleTo(1.0f, 1.0f, .25f))));

		final VisLabel winAmountLabel = createWinAmountLabel(value);
		winAmountLabel.setPosition(0, -100, Align.center);

		final Group group = new Group();
		group.addActor(bgImage);
		group.addActor(winImage);
		group.addActor(winAmountLabel);

		group.addAction(Actions.sequence(Actions.delay(getEndingDuration(value, true, false)),
				Actions.removeActor()));
		group.setPosition(slotMachine.getWidth() / 2 + slotMachine.getX(),
				slotMachine.getHeight() / 2 + slotMachine.getY(), Align.center);
		addToRoot(group, false);
	}

	@Override
	public void animateBreakJar(final long value) {
		App.playSound("win");
		final Group group = new Group();
		final Group innerGroup = new Group();
		final VisImage bgImage = new VisImage(App.getDrawable("hs_light_ray"));
		bgImage.setPosition(0, 0, Align.center);
		bgImage.addAction(Actions.forever(Actions.rotateBy(360, 3f)));
		bgImage.setOrigin(Align.center);
		innerGroup.addActor(bgImage);

		final VisImage jarImage = new VisImage(App.getDrawable("al_break_jar"));
		jarImage.setPosition(0, 30, Align.center);
		innerGroup.addActor(jarImage);

		innerGroup.addAction(Actions.forever(Actions.sequence(Actions.scaleTo(1.1f, 1.1f, .25f),
				Actions.scaleTo(1.0f, 1.0f, .25f))));

		group.addActor(innerGroup);
		group.setPosition(0, 0, Align.center);

		final VisLabel winAmountLabel = createWinAmountLabel(value);
		winAmountLabel.setPosition(0, -160, Align.center);
		group.addActor(winAmountLabel);

		group.addAction(Actions.sequence(Actions.delay(getEndingDuration(value, false, true)),
				Actions.removeActor()));
		addToRoot(group, false);
	}

	@Override
	public ChatBox createChatBox() throws Exception {
		// Stored in the inherited chatBox field, which toggleChatBoxVisibility and the dialog's
		// hide test for null.
		this.chatBox = new ChatBox((byte) 102);
		chatBox.background(App.getDrawable("bg_dialog_al"));
		chatBox.pad(40f, 30f, 30f, 30f);
		return chatBox;
	}

	@Override
	public void toggleChatBoxVisibility() {
		clearActions();
		if (chatBox != null) {
			addAction(Actions.sequence(Actions.moveTo(0, 0, .5f),
					Actions.run(new Runnable() {

						@Override
						public void run() {
							removeChatBox();
						}
					})));
		} else {
			super.toggleChatBoxVisibility();
			if (chatBox != null) {
				chatBox.setSize(500f, 560f);
				chatBox.setScale(.8f);
				chatBox.setPosition(720, -16, Align.center);
				addAction(Actions.moveTo(-520f, 0, .5f));
			}
		}
	}

	private VisLabel createWinAmountLabel(final long value) {
		// The amount is prefixed with "+" and drawn with the skin style named on the next line.
		final String text = "+" + StringUtil.formatLongMoney(value);
		return new VisLabel(text, "utm-colossalis-b-57");
	}

	@Override
	public VisTextButton createBetLineDialogSelectButton(final String text) {
		// The text is a string key that is looked up, then upper-cased.
		final VisTextButton btn = new VisTextButton(App.getString(text).toUpperCase(),
				"al_select_betline_style");
		btn.setSize(120f, 61f);
		return btn;
	}

	@Override
	public BetLineButton createBetLineDialogButton(BetLine betLine) {
		// The cast needs the "box" drawable to be a nine-patch, or it throws ClassCastException.
		// The three tints become the up, down and checked backgrounds.
		final NinePatchDrawable btnDrawable = (NinePatchDrawable) App
				.getDrawable("box");
		final ButtonStyle style = new ButtonStyle(btnDrawable.tint(new Color(0x000309ff)),
				btnDrawable.tint(new Color(0x1b1e5bff)),
				btnDrawable.tint(new Color(0x1b1e5bff)));
		return new BetLineButton(this, betLine, style, 0x3174b5ff,
				0xa3d6ebff, 0xb9c2eaff, 0xa3d6ebff);
	}

	@Override
	public WindowStyle createSelectBetLineDialogStyle() {
		final WindowStyle style = VisUI.getSkin().get("default", WindowStyle.class);
		// Copies the skin's default style, so changing the background and title colour leaves the
		// shared style untouched.
		final WindowStyle dialogStyle = new WindowStyle(style);
		dialogStyle.background = App.getDrawable("bg_dialog_al");

		dialogStyle.titleFontColor = new Color(0xffffccff);
		dialogStyle.stageBackground = style.stageBackground;
		return dialogStyle;
	}

	@Override
	public void formatSelectBetLineDialog(AppDialog selectBetLineDialog) {
		super.formatSelectBetLineDialog(selectBetLineDialog);
		// Runs after the superclass formatting, so these pads replace any it set on the content
		// table.
		selectBetLineDialog.getContentTable().pad(100f, 40f, 20f, 30f);
	}

	@Override
	public String getFunctionalButtonBg() {
		return "lwf_btn_functional";
	}

	@Override
	public int getFunctionalButtonFgColor() {
		return 0xf3ca6eff;
	}

	@Override
	public float getMachineHSpace() {
		// The symbol cell plus a 6.6 px gap, 159.6 px per column.
		return 153f + 6.6f;
	}

	@Override
	public float getMachineVSpace() {
		// 146 plus the same gap, 152.6 px per row.
		return 146f + 6.6f;
	}

	@Override
	public String getSoundSpinning() {
		return "spinning";
	}

	@Override
	public int getLineButtonDeltaY() {
		return -8;
	}

	@Override
	public int getLineButtonHPad() {
		return 80;
	}

	@Override
	public int getLineButtonVPad() {
		return -20;
	}

}
