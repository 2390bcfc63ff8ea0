/*
 * Lists the players at the current game table and keeps the list live while the dialog is open.
 * `show` finds the table; the constructor snapshots its players into an id-keyed map, shows the
 * dialog and hooks the table's entered and exited handlers. Each handler edits the map and
 * rebuilds every row. When the dialog leaves the stage, `setStage` unhooks both handlers so the
 * table stops rebuilding a closed dialog.
 */
package com.tellelor.game.core;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.ArgCallback;
import com.tellelor.game.callback.ShowProfileCallback;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.PlayerData;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ListTablePlayerDialog extends AppDialog {
	/**
	 * Keyed by player id; insertion order keeps rows in arrival order. Re-putting an existing id
	 * replaces its data but keeps its position.
	 */
	private Map<Long, PlayerData> pds = new LinkedHashMap<>();
	private VisTable playerList = new VisTable();
	private AbstractGameTable gameTable;
	private String gameId;

	private ListTablePlayerDialog(String title, AbstractGameTable table) {
		super(title, true);
		gameTable = table;
		// Captured once at open and passed to every row's profile callback.
		gameId = table.getCurrentGameId();
		for (PlayerData pd : (Collection<PlayerData>) table.getTablePlayers().values())
			pds.put(pd.getPlayerId(), pd);
		updatePlayerList();
		App.showDialog(this);
		table.setTablePlayerEnteredHandler(new ArgCallback<PlayerData>() {
			@Override
			public void call(PlayerData playerData) {
				pds.put(playerData.getPlayerId(), playerData);
				updatePlayerList();
			}
		});
		table.setTablePlayerExitedHandler(new ArgCallback<Long>() {
			@Override
			public void call(Long playerId) {
				pds.remove(playerId);
				updatePlayerList();
			}
		});
	}

	private void updatePlayerList() {
		// Every change rebuilds all rows, then `pack` and `centerWindow` resize and re-centre the
		// dialog for the new row count.
		playerList.clearChildren();
		for (PlayerData pd : pds.values()) {
			addPlayer(pd);
		}
		pack();
		centerWindow();
	}

	@Override
	protected void createUI(Table content) {
		getButtonsTable().pad(0);
		getContentTable().pad(0);
		content.add(new VisScrollPane(playerList))
			.pad(16, 0, 16, 0)
			.width(440)
			.maxHeight(App.landscapeMode ? 480 : 720);
	}

	public static void show(String title) {
		AbstractGameTable gameTable = UI.currentPlace.findTable();
		// With no table in the current place, no dialog is shown.
		if (gameTable == null) return;
		new ListTablePlayerDialog(title, gameTable);
	}

	@Override
	protected void setStage(Stage stage) {
		super.setStage(stage);
		// Only removal (null stage) clears the handlers; being added to a stage leaves them in
		// place.
		if (stage != null) return;
		gameTable.setTablePlayerEnteredHandler(null);
		gameTable.setTablePlayerExitedHandler(null);
	}

	private void addPlayer(PlayerData pd) {
		ShowProfileCallback cb = new ShowProfileCallback(pd.getPlayerId(), gameId);
		Button b = new Button(VisUI.getSkin());
		b.pad(16, 24, 16, 24).defaults().space(16);
		// A separator goes only between rows, never above the first.
		if (playerList.getChildren().size > 0)
			playerList.add(new VisImage("gradient_separator")).fillX().row();
		playerList.add(UI.applyPlayerRowButton(b, pd, cb)).growX().row();
	}
}
