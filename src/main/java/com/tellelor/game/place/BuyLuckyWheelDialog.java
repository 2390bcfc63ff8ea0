/*
 * Shows a modal purchase menu of three spin bundles for the lucky wheel. Each row is a button
 * whose click first asks for confirmation and then sends a purchase request. When the reply
 * arrives, the bought spins are added to the counter of the lucky wheel dialog passed to the
 * constructor, and a success alert is shown. The displayed price and the spin count sent are fixed
 * per row in createUI.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class BuyLuckyWheelDialog extends AppDialog {
	/**
	 * The wheel dialog whose spin counter is raised after each purchase reply, so its count
	 * updates without reopening it.
	 */
	private LuckyWheelDialog luckyWheelDialog;

	public BuyLuckyWheelDialog(LuckyWheelDialog luckyWheelDialog) {
		super(App.getString("LUCKY_WHEEL.BUY"), true);

		this.luckyWheelDialog = luckyWheelDialog;
	}

	@Override
	protected void createUI(Table table) {
		getButtonsTable().pad(0);

		table.pad(16, 64, 32, 64).defaults().space(18);

		// Each call appends one row. The price string is only displayed and put into the
		// confirmation text, while the request carries just the spin count.
		addItem(table, "350", "buy_spin_1", 1);
		addItem(table, "1000", "buy_spin_3", 3);
		addItem(table, "2100", "buy_spin_7", 7);
	}

	private void addItem(Table table, final String price, String iconName, final int numberOfSpin) {
		VisTextButton.VisTextButtonStyle buttonStyle = new VisTextButton.VisTextButtonStyle();
		NinePatchDrawable background = (NinePatchDrawable) App.getDrawable("btn_buy_lucky_wheel");
		// libGDX Color(int) reads RGBA8888, so both states share one tint and differ only in
		// alpha: 0x30 normally and 0x80 on hover.
		buttonStyle.up = background.tint(new Color(0x43a6ac30));
		buttonStyle.over = background.tint(new Color(0x43a6ac80));
		buttonStyle.font = VisUI.getSkin().getFont("medium");

		VisTextButton button = new VisTextButton(price + " " + App.getString("MONEY_UNIT"), buttonStyle);
		// Right padding and right alignment keep the price text clear of the coin image laid over
		// the right edge.
		button.padRight(60);
		button.getLabel().setAlignment(Align.right);
		UI.addClickCallback(button, new Callback() {
			@Override
			public void call() throws Exception {
				// Fills $number$ with the spin count and $value$ with the price in the localized
				// template. The nested callback runs buyLuckyWheel with the same count.
				UI.confirm(StringUtil.replaceAll(StringUtil.replaceAll(App.getString("LUCKY_WHEEL.CONFIRM"), "$number$", String.valueOf(numberOfSpin)), "$value$", price), "YES", "NO", new Callback() {
					@Override
					public void call() throws Exception {
						buyLuckyWheel(numberOfSpin);
					}

				});
			}
		});
		table.add(button).size(220, 52).row();

		VisImage icon = new VisImage(iconName);
		VisImage heaps = new VisImage("coin_heap");
		button.addActor(icon);
		button.addActor(heaps);

		// Icon and coin heap are children of the button, so positions are in button coordinates.
		// The icon's left edge sits 4 pixels left of the button and the heap's right edge at x
		// 204, inside the 220-wide cell; both are vertically centered.
		icon.setPosition(-4, button.getHeight() / 2, Align.left);
		heaps.setPosition(204, button.getHeight() / 2, Align.right);
	}

	private void buyLuckyWheel(final int numberOfSpin) throws Exception {
		OutboundMessage m = new OutboundMessage("BUY_ITEM");
		m.writeAscii("WOODEN_WHEEL");
		// The count goes out as a single byte; the bundles here use 1, 3 and 7.
		m.writeByte((byte) numberOfSpin);

		App.send(m, new ResponseProcessor() {
			@Override
			public void process(InboundMessage m) throws Exception {
				// Adds to the current counter rather than setting it, so 2 remaining spins plus a
				// 3-spin bundle show 5.
				luckyWheelDialog.setNumberOfSpin(luckyWheelDialog.getNumberOfSpin() + numberOfSpin);
				UI.alert(StringUtil.replaceAll(App.getString("LUCKY_WHEEL.SUCCESS"), "$number$", String.valueOf(numberOfSpin)), UI.ALERT_GENERAL);
			}
		}, true, true);

	}

}
