/*
 * Chat box for a table screen that adds quick-send quote and emoticon tabs to the base chat input.
 * Pressing a quote or emoticon sends it at once as a CHAT.SEND message carrying the text and the
 * current channel type, after which the box slides away. The chosen tab is saved in the "table"
 * preferences and restored the next time the UI is built; with nothing saved, the box opens on
 * emoticons. The box slides up from the bottom edge when shown and back down when hidden, with a
 * full-screen background behind it.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.ButtonGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;

public class TableChatBox extends ChatBox {
	/**
	 * Tab ids double as the tab buttons' names, which updateTabPanel parses back into an int.
	 */
	private static final int QUOTE_TAB = 1;
	private static final int EMOTICON_TAB = 2;
	private static final int MESSAGE_TAB = 3;

	private Table quoteTable;
	private Table emoticonTable;

	private ButtonGroup<Button> tabGroup;
	private int currentTab;

	public TableChatBox(byte channelType) throws Exception {
		super(channelType);
	}

	private void updateTabPanel() {
		// The checked button's name must parse as an integer.
		currentTab = Integer.valueOf(tabGroup.getChecked().getName());
		if (currentTab == MESSAGE_TAB) {
			scrollPane.setActor(contentTable);
		} else if (currentTab == QUOTE_TAB) {
			scrollPane.setActor(quoteTable);
		} else if (currentTab == EMOTICON_TAB) {
			scrollPane.setActor(emoticonTable);
		}
	}

	@Override
	public void createUI() {
		super.createUI();
		emoticonTable = new VisTable().top();
		emoticonTable.defaults().space(20);
		for (int i = 0; i < 30; i++) {
			//emo code starts at '000'
			final String emo = StringUtil.format(i, "000");
			emoticonTable.add(App.createImageButton("emoticon" + emo, new Callback() {
				@Override
				public void call() throws Exception {
					OutboundMessage chatMessage = new OutboundMessage("CHAT.SEND");
					//encode resource info in the message
					chatMessage.writeString("emoticon#" + emo);
					chatMessage.writeByte(currentChannelType);
					//fire-and-forget message
					App.send(chatMessage, null, true, false);
					onMessageSent();
				}
			})).size(82);

			//new row for every 11 emoticons
			if ((i + 1) % 11 == 0) {
				emoticonTable.row();
			}
		}

		quoteTable = new VisTable().top();
		quoteTable.defaults().space(20, 40, 20, 40);
		LinkedList<String> quotes = App.instance.quotes;
		for (int i = 0; i < quotes.size(); i++) {
			final String quote = quotes.get(i);
			quoteTable.add(App.createTextButton(quote, "btn_quote", new Callback() {
				@Override
				public void call() throws Exception {
					OutboundMessage chatMessage = new OutboundMessage("CHAT.SEND");
					chatMessage.writeString(quote);
					chatMessage.writeByte(currentChannelType);
					App.send(chatMessage, null, true, false);
					onMessageSent();
				}
			})).size(248, 61);

			//new row
			if ((i + 1) % 4 == 0) {
				quoteTable.row();
			}
		}

		Callback tabCallback = new Callback() {
			@Override
			public void call() {
				updateTabPanel();
				Preferences pref = Gdx.app.getPreferences("table");
				pref.putInteger("chatTab", currentTab);
				pref.flush();
			}
		};
		VisTextButton quoteTabButton = App.createTextButton("", "btn_icon", tabCallback);
		quoteTabButton.getLabelCell().setActor(new VisImage("icon_quote")).fill(false, false);
		VisTextButton emoTabButton = App.createTextButton("", "btn_icon", tabCallback);
		emoTabButton.getLabelCell().setActor(new VisImage("icon_emo")).fill(false, false);

		tabGroup = new ButtonGroup<>();
		tabGroup.add(quoteTabButton);
		tabGroup.add(emoTabButton);

		quoteTabButton.setName(String.valueOf(QUOTE_TAB));
		emoTabButton.setName(String.valueOf(EMOTICON_TAB));

		// Drops the layout built by the base class and places its text field, send button and
		// scroll pane in four columns beside and below the two tab buttons.
		clearChildren();
		pad(20, 42, 12, 42).defaults().space(20);
		add(quoteTabButton).padLeft(25);
		add(emoTabButton);
		add(textField).growX().fill();
		add(sendButton).size(187, 61).padRight(25).row();
		add(scrollPane).grow().colspan(4);

		Preferences pref = Gdx.app.getPreferences("table");
		int savedTab;
		if (pref.contains("chatTab")) {
			savedTab = pref.getInteger("chatTab");
		} else {
			//default emo panel
			savedTab = EMOTICON_TAB;
		}
		// Any saved value other than the emoticon tab opens the quote tab.
		if (savedTab == EMOTICON_TAB) {
			emoTabButton.setChecked(true);
		} else {
			quoteTabButton.setChecked(true);
		}
		updateTabPanel();
	}

	@Override
	protected void onMessageSent() {
		// After the base class handling, sending a message also closes the box.
		super.onMessageSent();
		hide();
	}

	@Override
	public void resize(boolean recreate) {
		// The box is 447 pixels high, spans the full client width and is anchored at the bottom;
		// the background covers the whole client area.
		setSize(App.clientWidth, 447);
		layout();
		setPosition(0, 0);
		if (bg != null) {
			bg.setSize(App.clientWidth, App.clientHeight);
			bg.setPosition(0, 0);
		}
	}

	@Override
	public void show() {
		resize(true);
		App.getStage().addActor(bg);
		App.getStage().addActor(this);
		// Starts just below the screen and slides up over half a second.
		this.addAction(Actions.sequence(
				Actions.moveTo(0, -getHeight()),
				Actions.moveTo(0, 0, 0.5f, Interpolation.sineIn)
		));
	}

	@Override
	public void hide() {
		// The background is removed at once, while the box slides down and then removes itself
		// from the stage.
		bg.remove();
		this.addAction(Actions.sequence(
				Actions.moveTo(0, 0),
				Actions.moveTo(0, -getHeight(), 0.5f, Interpolation.sineIn),
				Actions.removeActor()
		));
	}
}
