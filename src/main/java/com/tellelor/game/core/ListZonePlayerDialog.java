/*
 * Fetches the zone's players from the server and lists them, each with a profile button and an
 * invite button. The dialog appears only once the first `LIST_ZONE_PLAYER` response has been
 * parsed into `pds`. Refresh repeats the request and rebuilds the rows. Inviting a player removes
 * them from the list at once. While their invitation time runs, `addPlayer` skips them, so a
 * refresh does not bring them back.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.InviteCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.LinkedHashMap;
import java.util.Map;

public class ListZonePlayerDialog extends AppDialog {
	private Map<Long, PlayerData> pds = new LinkedHashMap<>();
	private VisTable playerList = new VisTable();
	private String gameId;

	private ListZonePlayerDialog(String title, AbstractGameTable table) {
		super(title, true);
		// Only the game id is kept from the table; rows pass it to profile callbacks.
		gameId = table.getCurrentGameId();

		reload(new Callback() {
			@Override
			public void call() {
				updatePlayerList();
				App.showDialog(ListZonePlayerDialog.this);
			}
		});
	}

	private void reload(Callback callback) {
		App.send(new OutboundMessage("LIST_ZONE_PLAYER"), new ResponseProcessor() {
			@Override
			public void process(InboundMessage msg) throws Exception {
				// Cleared first so each response replaces the list rather than adding to it.
				pds.clear();
				// The read order must match the response layout: a short count, then per player a
				// long id, string name, byte gender (1 means male), long chips, long stars, long
				// score, short level narrowed to a byte, ASCII avatar and short avatar id.
				short n = msg.readShort();
				for (short i = 0; i < n; i++) {
					PlayerData pd = new PlayerData();
					pd.setPlayerId(msg.readLong());
					pd.setFullName(msg.readString());
					pd.setMale(msg.readByte() == 1);
					pd.setChipBalance(msg.readLong());
					pd.setStarBalance(msg.readLong());
					pd.setScore(msg.readLong());
					pd.setLevel((byte) msg.readShort());
					pd.setAvatar(msg.readAscii());
					pd.setAvatarId(msg.readShort());
					pds.put(pd.getPlayerId(), pd);
				}
				// `callback` may be null; the list is then only refilled.
				if (callback != null) callback.call();
			}
		}, false, false);
	}

	private void updatePlayerList() {
		playerList.clearChildren();
		for (PlayerData pd : pds.values()) {
			addPlayer(pd);
		}
		pack();
		centerWindow();
	}

	@Override
	protected void createUI(Table content) {
		getButtonsTable().padTop(0).padBottom(16);
		getContentTable().pad(0);
		content.add(new VisScrollPane(playerList))
			.pad(16, 0, 16, 0)
			.width(480)
			.maxHeight(App.landscapeMode ? 400 : 680);

		// Refresh rebuilds the rows only after the new response arrives; the dialog is not shown
		// again.
		addButton("REFRESH", Align.center, 240, new Callback() {
			@Override
			public void call() {
				cancel();
				reload(new Callback() {
					@Override
					public void call() {
						updatePlayerList();
					}
				});
			}
		});
	}

	public static void show(String title) {
		AbstractGameTable gameTable = UI.currentPlace.findTable();
		if (gameTable == null) return;
		new ListZonePlayerDialog(title, gameTable);
	}

	private void addPlayer(final PlayerData pd) {
		// players with a pending invitation are not listed
		if (App.instance.getInvitationRemainSeconds(pd.getPlayerId()) > 0) return;

		ShowProfileCallback cb = new ShowProfileCallback(pd.getPlayerId(), gameId);
		Button b = new Button(VisUI.getSkin());
		b.pad(16, 24, 16, 24).defaults().space(16);
		if (playerList.getChildren().size > 0)
			playerList.add(new VisImage("gradient_separator")).fillX().colspan(2).row();
		playerList.add(UI.applyPlayerRowButton(b, pd, cb)).growX();

		Button addButton = UI.createImageButton("ic_add", new Callback() {
			@Override
			public void call() throws Exception {
				new InviteCallback(pd.getPlayerId()).call();
				// Removed locally right after the invite, so the row disappears without waiting
				// for a refresh.
				pds.remove(pd.getPlayerId());
				updatePlayerList();
			}
		});
		playerList.add(addButton).padRight(24).row();
	}
}
