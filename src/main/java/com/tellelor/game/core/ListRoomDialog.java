package com.tellelor.game.core;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.place.Place;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.layout.GridGroup;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;

public class ListRoomDialog extends AppDialog {
	private Zone zone;
	private GridGroup roomList;

	public ListRoomDialog(Zone zone) {
		super(App.getString("CHANGE_ROOM.TITLE"), false);
		getButtonsTable().pad(0);

		this.zone = zone;
		// Fixed 256x80 items with 6 px gaps; createUI derives the dialog size from these.
		roomList = new GridGroup();
		roomList.setSpacing(6);
		roomList.setItemSize(256, 80);
	}

	@Override
	protected void createUI(Table content) {
		// Width fits at most two columns: one item always, a second plus spacing once any room
		// exists. GridGroup keeps one spacing between its edges and the items.
		float w = roomList.getSpacing() * 2;
		float spacing = roomList.getSpacing();
		w += roomList.getItemWidth();
		int n = zone.roomIds.size();
		if (n > 0) w += roomList.getItemWidth() + spacing;
		// Rows for two columns: 5 rooms give 3 rows, 3*80 + 2*6 = 252 plus padding.
		int rows = (int) Math.ceil((double) n / 2);
		float h = spacing * 2
			+ rows * roomList.getItemHeight() + (rows - 1) * spacing;

		// Sized before the scroll pane asks its height, which GridGroup works out from its width.
		roomList.setWidth(w);
		VisScrollPane scrollPane = new VisScrollPane(roomList);
		content.add(scrollPane).size(w, h);
	}

	@Override
	public VisDialog show(Stage stage) {
		// Not shown until the room list arrives; this returns before the dialog is on stage.
		zone.fillRoomList(new Callback() {
			@Override
			public void call() {
				roomList.clearChildren();
				// Parallel lists are read at the same index, so all must have the same size. A
				// byte index reaches at most 127 rooms.
				for (byte i = 0; i < zone.roomIds.size(); i++) {
					byte id = zone.roomIds.get(i);
					String name = zone.roomNames.get(i);
					short users = zone.roomClientCounts.get(i);
					byte cc = zone.roomCurrencies.get(i);
					short tables = zone.roomTableCounts.get(i);
					short maxTables = zone.roomMaxTableCounts.get(i);
					addRoom(i, id, name, cc, users, tables, maxTables);
				}
				ListRoomDialog.super.show(stage);
			}
		});
		return this;
	}

	private void addRoom(byte index, byte id, String name, byte cc, short users, short tables, short maxTables) {
		NinePatchDrawable whiteDrawable = (NinePatchDrawable) App.getDrawable("white");
		Button.ButtonStyle bs = new Button.ButtonStyle();
		bs.up = whiteDrawable.tint(new Color(0x43a6ac33));
		bs.over = whiteDrawable.tint(new Color(0x43a6ac88));
		Button rb = new Button(bs);
		rb.pad(12).defaults().space(12);
		// Needs a drawable named "room" followed by the id.
		rb.add(new VisImage("room" + id));

		VisLabel nameLabel = new VisLabel(name, "medium", new Color(0xb8c8c1ff));
		nameLabel.setAlignment(Align.left);
		Table stats = new Table();
		stats.defaults().space(4);
		stats.add(nameLabel).colspan(2).growX().row();
		UI.addIconLabel(stats, "ic_table", tables + "/" + maxTables, "small", 0x43a6acff).padLeft(4).growX();
		rb.add(stats).growX();

		String idAsString = String.valueOf(id);
		UI.addClickCallback(rb, new Callback() {
			@Override
			public void call() throws Exception {
				// The child place, named by the room id, is created and opened only after the
				// entry request succeeds; it has no screen, so it opens silently and the zone's
				// screen stays on show.
				zone.requestEnterSibling(idAsString, "", App.MODE_VIEW, new Callback() {
					@Override
					public void call() {
						Place place = zone.createChildPlace(idAsString);
						place.open("left", null, true);
						hide();
					}
				});
			}
		});

		roomList.addActor(rb);
	}
}
