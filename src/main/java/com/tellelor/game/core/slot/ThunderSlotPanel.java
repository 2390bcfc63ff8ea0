/*
 * Gives the 5x3 slot panel one concrete look: it overrides the factories for the machine, buttons,
 * labels, checkboxes, bet-line dialog and chat box with fixed drawables, fonts, colours and sizes,
 * and places them in absolute coordinates around the machine. init adds two caption labels and a
 * bet info table, which layoutUI then fills with the inherited bet and win labels, so init must
 * run before layoutUI. The win animations build temporary groups that remove themselves after
 * getEndingDuration. The chat box is shown and hidden by sliding the whole panel.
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
import com.tellelor.game.App;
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

public class ThunderSlotPanel extends SlotPanel5x3 {
	/**
	 * Returned by getCode, which the hosting dialog also uses as the name of its preferences.
	 */
	private final String gameCode;

	public ThunderSlotPanel(String code) {
		this.gameCode = code;
	}

	@Override
	public String getCode() {
		return gameCode;
	}

	@Override
	public SlotMachine createSlotMachine() {
		SlotMachine slotMachine = super.createSlotMachine();
		// 754 equals five getMachineHSpace steps, and 407 is about three getMachineVSpace steps
		// (406.8). Setting the size triggers the machine's sizeChanged, which recenters the reels.
		slotMachine.setSize(754, 407);
		// Centres the machine 6 units right of and 12 units below the panel origin, so its left
		// edge lands at 6 - 377 = -371.
		slotMachine.setPosition(6, -12, Align.center);
		return slotMachine;
	}

	@Override
	public VisTextButton.VisTextButtonStyle createAvailableBalanceButtonStyle() {
		VisTextButton.VisTextButtonStyle style = new VisTextButton.VisTextButtonStyle();
		style.font = VisUI.getSkin().getFont("b-medium");
		style.fontColor = new Color(0xfcff00ff);
		style.up = App.getDrawable("btn_balance_star");
		return style;
	}

	@Override
	public Label.LabelStyle createPotAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-small")
				.background(App.getDrawable("al_bg_pot_amount"))
				.fontColor(new Color(0xffe900ff));
	}

	@Override
	public Label.LabelStyle createTotalBetLabelStyle() {
		return VHSkin.createLabelStyle("b-large").fontColor(
				new Color(0xffe900ff));
	}

	@Override
	public Label.LabelStyle createWinAmountLabelStyle() {
		return VHSkin.createLabelStyle("b-large").fontColor(
				new Color(0xffe900ff));
	}

	@Override
	public Button createSelectBetLineButton() {
		return createAlTaggedButton(App.getString("SLOT.LINE"));
	}

	@Override
	public Button createSpinButton() {
		// The button has no text; its look comes entirely from the named style.
		VisTextButton spinButton = App.createTextButton("", "btn_ts_spin",
				null);
		spinButton.setSize(159, 159);
		return spinButton;
	}

	@Override
	public Button createAutoSpinCheckBox() {
		return createTsTaggedCheckbox(App.getString("SLOT.AUTO_SPIN"),
				"auto_spin_checkbox", "ts_checkbox_off", "ts_auto_checkbox_on");
	}

	/**
	 * Shared by both checkboxes. Naming the box lets it be found later with findActor.
	 */
	private VisCheckBox createTsTaggedCheckbox(String caption, String name,
			String up, String checked) {
		VisCheckBox.VisCheckBoxStyle style = new VisCheckBox.VisCheckBoxStyle();
		style.checked = App.getDrawable(checked);
		style.up = App.getDrawable(up);
		style.fontColor = new Color(0xf3ca6eff);
		style.font = VisUI.getSkin().getFont("b-small");
		VisCheckBox checkBox = new VisCheckBox(caption, style);
		checkBox.setSize(153, 43);
		checkBox.setName(name);
		return checkBox;
	}

	@Override
	public Button createQuickSpinCheckBox() {
		return createTsTaggedCheckbox(App.getString("SLOT.QUICK_SPIN"),
				"quick_spin_checkbox", "ts_checkbox_off", "ts_quick_checkbox_on");
	}

	private VisTextButton createAlTaggedButton(String string) {
		VisLabel bottomLabel = new VisLabel(string, getAlLabelStyle());
		// Centres the caption horizontally in the 100-wide button near its top, while padTop
		// pushes the button's own empty label down.
		bottomLabel.setPosition(50, 44, Align.center);

		VisTextButton button = App.createTextButton("", "al_select_betline",
				null);
		button.setSize(100, 56);
		button.addActor(bottomLabel);
		button.getLabelCell().padTop(20);

		return button;
	}

	private Label.LabelStyle getAlLabelStyle() {
		return VHSkin.createLabelStyle("b-tiny").fontColor(new Color(0xf3ca6eff));
	}

	@Override
	public void init() {
		super.init();
		// These fields are declared below but are used by layoutUI, which is why init must run
		// first. The info table is added without touch input.
		this.totalBetAmtDesc = new VisLabel(App.getString("ALADDIN.BET"),
				VHSkin.createLabelStyle("b-large").fontColor(new Color(0xdba451ff)));
		this.winValueDesc = new VisLabel(App.getString("SLOT.WIN_AMOUNT"),
				VHSkin.createLabelStyle("b-large").fontColor(new Color(0xdba451ff)));
		this.betInfoTable = new VisTable();
		addToRoot(betInfoTable, false);
	}

	private VisLabel totalBetAmtDesc;
	private VisLabel winValueDesc;
	public VisTable betInfoTable;

	@Override
	public void layoutUI() throws Exception {
		super.layoutUI();

		// The machine's half-width is 377, so leftSide = -377 - 70 = -447. This is where the first
		// bet button starts.
		float leftSide = -slotMachine.getWidth() / 2 - 70;
		bg.setPosition(0, 28, Align.center);

		// uniform gives every cell the same size, and space puts 8 units between cells.
		betInfoTable.defaults().space(8).uniform();
		betInfoTable.add(totalBetAmtDesc).left().width(120);
		betInfoTable.add(totalBetLabel).left().row();
		betInfoTable.add(winValueDesc).left();
		betInfoTable.add(winAmountLabel).left().row();
		// The table is centred on row y = -292, the same row as the bet buttons and the spin
		// button.
		betInfoTable.setPosition(0, -292, Align.center);

		// The functional buttons are looked up by name, so addFunctionalButtons must already have
		// created them; a null lookup fails at setPosition.
		VisImageButton trophyButton = findActor("function_ic_trophy_tt");
		// The trophy button sits at x = -447 - 124 = -571.
		trophyButton.setPosition(leftSide - 124, -332, Align.bottomLeft);

		// Each bet button steps right by its width plus 5; with 100-wide buttons they land at
		// -447, -342, -237 and so on.
		for (int i = 0; i < betAmountButtons.length; i++) {
			betAmountButtons[i].setPosition(leftSide
					+ i
					* (betAmountButtons[i].getWidth() + 5),
					-292, Align.left);
		}

		// The machine's x is -371, so rightSide = -371 + 754 + 120 = 503, and the spin button's
		// left edge is placed there.
		float rightSide = slotMachine.getX() + slotMachine.getWidth() + 120;
		spinButton.setPosition(rightSide, -292, Align.left);

		// Both checkboxes are right-aligned 32 units left of the spin button, at 24 above and 24
		// below the -292 row. The bet-line button reads autoSpinCheckBox.getX, so the auto-spin
		// checkbox has to be placed first.
		quickSpinCheckBox.setPosition(spinButton.getX() - 32, -268,
				Align.right);
		autoSpinCheckBox.setPosition(spinButton.getX() - 32, -316,
				Align.right);
		selectBetLineButton.setPosition(autoSpinCheckBox.getX() - 32, -292,
				Align.right);

		// The pot label sits right of centre and the balance button mirrors it on the left, both
		// 46 units below half the client height.
		float xOffset = App.clientWidth / 2 - 240;
		potAmountLabel.setSize(258, 75);
		potAmountLabel.setPosition(xOffset, App.clientHeight / 2 - 46,
				Align.center);
		potAmountLabel.setAlignment(Align.center);
		availableBalanceButton.setSize(285, 52);
		availableBalanceButton.setPosition(-xOffset, App.clientHeight / 2 - 46,
				Align.center);

		VisImageButton helpButton = findActor("function_ic_help_tt");
		// The help button sits 60 units right of the machine's left edge and 24 above its top. The
		// history button copies the help button's y, so the help button must be placed first.
		helpButton.setPosition(slotMachine.getX() + 60, slotMachine.getY()
				+ slotMachine.getHeight() + 24, Align.left);
		VisImageButton historyButton = findActor("function_ic_history_tt");
		historyButton.setPosition(150, helpButton.getY(), Align.bottomLeft);

	}

	@Override
	public Button[] createBetAmountButtons() {
		int[] betAmounts = getBetAmountValues();
		Button[] buttons = new Button[betAmounts.length];

		// A single style instance is shared by every bet button.
		VisTextButton.VisTextButtonStyle buttonStyle = createBetAmountButtonStyle();

		for (int i = 0, len = betAmounts.length; i < len; i++) {
			int amount = betAmounts[i];
			buttons[i] = createBetAmountButton(buttonStyle, amount);
		}
		return buttons;
	}

	@Override
	public void addFunctionalButtons() {
		addFunctionalButton("ic_trophy_tt", new ShowSlotRemoteDataCallback(
				this, "LIST_JAR_BREAK_LOG"));
		addFunctionalButton("ic_history_tt", new ShowSlotRemoteDataCallback(
				this, "LIST_HISTORY"));
		addFunctionalButton("ic_help_tt", new ShowSlot5x3HelpCallback(this,
				"bg_table_bonus", "bg_dialog_al"));
	}

	@Override
	public VisTextButton.VisTextButtonStyle createBetLineButtonStyle() {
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
	public VisTextButton createBetAmountButton(VisTextButton.VisTextButtonStyle style, int amount) {
		VisTextButton betAmtButton = super
				.createBetAmountButton(style, amount);
		betAmtButton.setSize(100, 56);
		return betAmtButton;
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
	public void animateNormalWin(long winAmount) {
		App.playSound("draw");
		VisImage turningLight = new VisImage(
				App.getDrawable("hs_light_ray"));
		turningLight.setOrigin(Align.center);
		turningLight.setPosition(0, 0, Align.center);
		// The light ray turns 360 degrees every 3 seconds until the group removes itself after
		// getEndingDuration(winAmount, false, false).
		turningLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));
		Group group = new Group();
		group.addActor(turningLight);

		VisLabel winAmountLabel = createWinAmountLabel(winAmount);
		winAmountLabel.setPosition(0, 10, Align.center);
		group.addActor(winAmountLabel);

		group.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(winAmount, false, false)),
				Actions.removeActor()));
		group.setPosition(0, 0, Align.center);
		// Win overlays are added without touch input so they do not block the buttons under them.
		addToRoot(group, false);
	}

	@Override
	public void animateBigWin(long winAmount) {
		App.playSound("win");
		VisImage turningLight = new VisImage(
				App.getDrawable("hs_light_ray"));
		turningLight.setOrigin(Align.center);
		turningLight.setPosition(0, 50, Align.center);
		turningLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));

		VisImage bigWinImage = new VisImage(App.getDrawable("big_win"));
		bigWinImage.setOrigin(Align.center);
		bigWinImage.setPosition(0, 50, Align.center);
		bigWinImage.addAction(Actions.forever(Actions.sequence(Actions
				.scaleTo(1.1f, 1.1f, 0.25f),
				Actions.scaleTo(1.0f, 1.0f, 0.25f))));

		VisLabel winAmountLabel = createWinAmountLabel(winAmount);
		winAmountLabel.setPosition(0, -100, Align.center);

		Group group = new Group();
		group.addActor(turningLight);
		group.addActor(bigWinImage);
		group.addActor(winAmountLabel);
		group.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(winAmount, true, false)),
				Actions.removeActor()));
		// Centres the big win on the machine. With x = -371 and width 754 the centre x is 6, and
		// with height 407 and y = -215.5 the centre y is -12.
		group.setPosition(
				slotMachine.getWidth() / 2 + slotMachine.getX(),
				slotMachine.getHeight() / 2 + slotMachine.getY(),
				Align.center);
		addToRoot(group, false);
	}

	@Override
	public void animateBreakJar(long winAmount) {
		App.playSound("win");
		Group group = new Group();
		Group turningLightGroup = new Group();
		VisImage turningLight = new VisImage(
				App.getDrawable("hs_light_ray"));
		turningLight.setPosition(0, 0, Align.center);
		turningLight.addAction(Actions.forever(Actions.rotateBy(360, 3)));
		turningLight.setOrigin(Align.center);
		turningLightGroup.addActor(turningLight);

		VisImage breakJarImage = new VisImage(App.getDrawable("al_break_jar"));
		breakJarImage.setPosition(0, 30, Align.center);
		turningLightGroup.addActor(breakJarImage);
		// The ray and the jar image share the inner group, so they pulse together while the ray
		// also rotates.
		turningLightGroup.addAction(Actions.forever(Actions.sequence(Actions
				.scaleTo(1.1f, 1.1f, 0.25f),
				Actions.scaleTo(1.0f, 1.0f, 0.25f))));
		group.addActor(turningLightGroup);
		group.setPosition(0, 0, Align.center);

		VisLabel winAmountLabel = createWinAmountLabel(winAmount);
		winAmountLabel.setPosition(0, -160, Align.center);

		group.addActor(winAmountLabel);
		group.addAction(Actions.sequence(
				Actions.delay(getEndingDuration(winAmount, false, true)),
				Actions.removeActor()));

		addToRoot(group, false);
	}

	@Override
	public ChatBox createChatBox() throws Exception {
		// Stores the box in the field before returning it, since toggleChatBoxVisibility tests
		// that field.
		this.chatBox = new ChatBox((byte) 102);
		chatBox.background(App.getDrawable("bg_dialog_al"));
		chatBox.pad(40, 30, 30, 30);
		return chatBox;
	}

	@Override
	public void toggleChatBoxVisibility() {
		// clearActions cancels any slide in progress, so a quick second toggle does not leave two
		// moves running.
		clearActions();
		if (chatBox != null) {
			// When closing, the panel slides back to 0,0 over 0.5 s and the box is removed only at
			// the end, so chatBox stays non-null during the slide.
			addAction(Actions.sequence(Actions.moveTo(0, 0, 0.5f),
					Actions.run(new Runnable() {

						@Override
						public void run() {
							removeChatBox();
						}
					})));
		} else {
			super.toggleChatBoxVisibility();
			// The superclass may not create a box; when it does, the box is put 720 units right of
			// centre at 0.8 scale, and the panel slides 520 units left to bring it into view.
			if (chatBox != null) {
				chatBox.setSize(500, 560);
				chatBox.setScale(0.8f);
				chatBox.setPosition(480 + 240, -16, Align.center);
				addAction(Actions.moveTo(-520, 0, 0.5f));
			}
		}
	}

	private VisLabel createWinAmountLabel(long winAmount) {
		// The formatted amount gets a leading plus sign.
		String text = "+" + StringUtil.formatLongMoney(winAmount);
		return new VisLabel(text, "b-medium");
	}

	@Override
	public VisTextButton createBetLineDialogSelectButton(String key) {
		// The localized text of the key is shown in upper case.
		VisTextButton button = new VisTextButton(App.getString(key).toUpperCase(),
				"al_select_betline_style");
		button.setSize(120, 61);
		return button;
	}

	@Override
	public BetLineButton createBetLineDialogButton(BetLine betLine) {
		// The "box" drawable must be a NinePatchDrawable or the cast throws. The tints fill
		// ButtonStyle's up, down and checked slots, with down and checked sharing one colour.
		NinePatchDrawable bg = (NinePatchDrawable) App.getDrawable("box");
		Button.ButtonStyle style = new Button.ButtonStyle(bg.tint(new Color(0x000309ff)),
				bg.tint(new Color(0x1b1e5bff)), bg.tint(new Color(0x1b1e5bff)));
		return new BetLineButton(this, betLine, style, 0x3174b5ff, 0xa3d6ebff, 0xb9c2eaff, 0xa3d6ebff);
	}

	@Override
	public Window.WindowStyle createSelectBetLineDialogStyle() {
		Window.WindowStyle defaultWindowStyle = VisUI.getSkin().get("default", Window.WindowStyle.class);
		// Copies the default style, then swaps in the dialog background and the title colour.
		Window.WindowStyle windowStyle = new Window.WindowStyle(defaultWindowStyle);
		windowStyle.background = App.getDrawable("bg_dialog_al");
		windowStyle.titleFontColor = new Color(0xffffccff);
		windowStyle.stageBackground = defaultWindowStyle.stageBackground;
		return windowStyle;
	}
	
	@Override
	public void formatSelectBetLineDialog(AppDialog betLineDialog) {
		super.formatSelectBetLineDialog(betLineDialog);
		// The padding order is top, left, bottom, right.
		betLineDialog.getContentTable().pad(100, 40, 20, 30);
	}

	@Override
	public String getSoundSpinning() {
		return "spinning";
	}
	
	@Override
	public String getFunctionalButtonBg() {
		return "al_btn_functional";
	}
	
	@Override
	public float getMachineHSpace() {
		return 150.8f;
	}
	
	@Override
	public float getMachineVSpace() {
		return 135.6f;
	}

	@Override
	public int getLineButtonHPad() {
		return 29;
	}
	
	@Override
	public int getLineButtonVPad() {
		return -10;
	}
	
	@Override
	public int getLineButtonDeltaY() {
		return -8;
	}
	
	@Override
	public int getFunctionalButtonFgColor() {
		return 0xf3ca6eff;
	}
}
