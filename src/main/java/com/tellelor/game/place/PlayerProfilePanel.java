/*
 * Builds a player's profile view from a PlayerProfile and arranges it, with a set of action
 * buttons, for the screen's orientation. The constructor fills reusable sub-tables once: identity
 * rows, attribute rows, game statistics, and a detail table holding the statistics plus
 * achievement and item thumbnails. A non-empty gameId selects zone mode. In zone mode only the
 * first game record is shown, as a score, a progress bar, a level and win/draw/loss tiles;
 * otherwise every record becomes a striped row in a scrollable grid. layoutUI clears the panel and
 * lays those same sub-tables out again, and it rebuilds the buttons each time. The buttons depend
 * on whether the profile belongs to the current player, and the friend button changes the
 * friendship only after the server replies.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.HorizontalGroup;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.BuyAvatarCallback;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.callback.ChangePasswordCallback;
import com.tellelor.game.callback.IMCallback;
import com.tellelor.game.callback.ReportAbuseCallback;
import com.tellelor.game.callback.TransferCallback;
import com.tellelor.game.drawable.ProgressBarDrawable;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.Separator;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.LinkedList;

public class PlayerProfilePanel extends VisTable {

	/**
	 * Avatar-side identity rows: gender icon with full name, birthday, and an admin row when the
	 * profile is the local player's.
	 */
	private final VisTable baseInfoTable = new VisTable();

	/**
	 * Message, star balance and an optional phone row, shown beside or below the identity block
	 * depending on layout.
	 */
	private final VisTable attrTable = new VisTable();

	/**
	 * In list mode this is a 13-column grid of seven data columns with six separator columns
	 * between them; in zone mode it is a five-column summary.
	 */
	private final VisTable statsTable = new VisTable();

	/**
	 * Wraps the statistics (scrolled or plain) in its first row and the thumbnails in its second;
	 * layoutUI places it as a single unit.
	 */
	private VisTable detailTable = new VisTable();

	/**
	 * Emptied and refilled on every layoutUI call, so buttons are never duplicated across layouts.
	 */
	private final VisTable buttonContainer = new VisTable();

	private Label.LabelStyle headerStyle = createLabelStyle(0x37B1FF);

	/**
	 * Row styles alternate by record index: even indexes, starting at 0, use evenStyle and odd
	 * indexes use oddStyle.
	 */
	private Label.LabelStyle oddStyle = createLabelStyle(0x4E6799FF);

	private Label.LabelStyle evenStyle = createLabelStyle(0x6076A3FF);

	private final PlayerProfile profile;

	private final String gameId;

	/**
	 * Created once and re-added on each layout, so the same actor moves between layouts rather
	 * than being rebuilt.
	 */
	private VisImage avatarImage;

	/**
	 * Assigned only when the profile is another player's, because only that branch of layoutUI
	 * creates the friend button.
	 */
	private VisTextButton friendButton;

	public PlayerProfilePanel(PlayerProfile profile, String gameId) {
		this.profile = profile;
		this.gameId = gameId;
		buttonContainer.defaults().space(12);

		avatarImage = App.instance.tc.createAvatarImage(profile.getAvatar(), App.getDrawable("player97border"), 5);
		// Naming the actor lets scene2d lookups by name find the current player's own avatar.
		if (profile.getPlayerId() == App.getCPlayer().getId())
			avatarImage.setName("cplayerAvatar");

		baseInfoTable.defaults().space(12);
		// Name and birthday are passed as required, so an empty value still produces a greyed row
		// instead of being skipped.
		addAttr(baseInfoTable, profile.isMale() ? "ic_male" : "ic_female", profile.getFullName(), null, true);
		addAttr(baseInfoTable, "ic_birthday", profile.getDateOfBirth(), null, true);
		if (profile.isLocalPlayer())
			UI.addIconLabel(baseInfoTable, "ic_crown", 0xF3D567FF, "admin", 0xF3D567FF).growX().row();

		attrTable.pad(12).defaults().space(12);

		addAttr(attrTable, "ic_message", profile.getMessage(), null, true);
		UI.addIconLabel(attrTable, "currency" + App.CURRENCY_STAR, -1, StringUtil.formatMoney(profile.getStarBalance()), -1).growX().row();
		// Phone is optional, so addAttr returns without adding anything when it is null or empty.
		addAttr(attrTable, "ic_phone", profile.getPhone(), null, false);
		// The trailing cell's negative top padding cancels the table's 12-unit spacing, and growY
		// lets it absorb the leftover height so the rows above stay packed at the top.
		attrTable.add().padTop(-12).growY();

		if (!isInZone()) {
			// The header row uses the same separator pattern as addStatsRow, so its 7 headers plus
			// 6 separators line up with the 13 cells of each data row.
			String[] headerKeys = new String[]{"GAME", "CURRENCY", "W", "D", "L", "S", "LEVEL"};
			for (int i = 0; i < headerKeys.length; i++) {
				if (i > 0)
					addStatsSeparator();
				addStatsHeaderCell(headerKeys[i]);
			}

			int i = 0;
			for (PlayerProfile.GameRecord r : profile.getGameRecords()) {
				addStatsRow(r, i);
				i++;
			}
		} else {
			LinkedList<PlayerProfile.GameRecord> records = profile.getGameRecords();
			// Zone mode summarises just the first record; every field read below falls back to 0
			// when the list is empty.
			PlayerProfile.GameRecord r = records.isEmpty() ? null : records.get(0);

			Table tempTable = new Table();
			tempTable.pad(0, 12, 12, 12);
			tempTable.defaults().space(12);
			UI.addIconLabel(tempTable, "ic_sword", 0xDEFFFF, StringUtil.format(r == null ? 0 : r.score, "#,###"), -1);

			// The bar fills from previousScore to nextScore, and progress below 0 is clamped; with
			// no record, or no span between the two, it stays empty.
			// Example: previous 100, next 300, score 250 gives 150 / 200 = 0.75.
			long progress = Math.max(0, r == null ? 0 : r.score - r.previousScore);
			long target = r == null ? 0 : r.nextScore - r.previousScore;
			ProgressBarDrawable drawable = new ProgressBarDrawable(2, target == 0 ? 0 : (float) progress / target);
			tempTable.add(new VisImage(drawable)).growX().height(16).pad(0, 8, 0, 8);

			UI.addIconLabel(tempTable, "ic_level", 0xF3D567FF, String.valueOf(r == null ? 0 : r.level), -1);
			// Colspan 5 matches the row beneath it: three stat tiles with two vertical separators
			// between them.
			statsTable.add(tempTable).colspan(5).growX().row();
			statsTable.add(createMatchStatsSeparator()).height(1).colspan(5).growX().row();

			addMatchStatTable(statsTable, r == null ? 0 : r.win, "GAME_RECORD.W");
			statsTable.add(createMatchStatsSeparator()).width(1).fillY();
			addMatchStatTable(statsTable, r == null ? 0 : r.draw, "GAME_RECORD.D");
			statsTable.add(createMatchStatsSeparator()).width(1).fillY();
			// The row is ended on the last tile's returned cell, which is why addMatchStatTable
			// hands back its cell.
			addMatchStatTable(statsTable, r == null ? 0 : r.lose, "GAME_RECORD.L").row();

			statsTable.add(createMatchStatsSeparator()).height(1).colspan(5).growX().row();
		}

		// The cell is reserved first so it stays in the detail table's first row; which actor
		// fills it depends on the mode below.
		Cell<?> cell = detailTable.add().padTop(12);

		if (!isInZone()) {
			// In list mode the grid scrolls inside a faint tinted box. The empty growing cell
			// under the pane takes the extra height so the grid keeps to the top.
			Table scrollChild = new Table();
			scrollChild.background(((NinePatchDrawable) App.getDrawable("box")).tint(new Color(1f, 1f, 1f, 0.1f)));
			ScrollPane scrollPane = new ScrollPane(statsTable);
			scrollChild.add(scrollPane).growX().row();
			scrollChild.add().grow();
			cell.setActor(scrollChild).grow();
		} else
			cell.setActor(statsTable).growX();

		// The achievements' thumbnails, then the items', each opening its dialog.
		HorizontalGroup thumbnails = new HorizontalGroup().space(8);
		for (PlayerProfile.Achm achm : profile.getAchms()) {
			achm.generateButton();
			thumbnails.addActor(achm.achmButton);
		}
		for (PlayerProfile.Item item : profile.getItems()) {
			item.generateButton();
			thumbnails.addActor(item.itemButton);
		}
		detailTable.row();
		detailTable.add(thumbnails).padTop(12).left();
	}

	/**
	 * Builds a tile with a number above its localised caption, for example win = 1200 shown as
	 * "1,200", and adds it to tab at a fixed width of 100 that can grow.
	 */
	private Cell<?> addMatchStatTable(Table tab, int value, String labelKey) {
		Table tempTable = new Table();
		tempTable.defaults().space(4);
		VisLabel lbl = new VisLabel(StringUtil.format(value, "#,###"), "medium");
		lbl.getColor().set(0xFF8800FF);
		tempTable.add(lbl).row();
		tempTable.add(new VisLabel(App.getString(labelKey), "b-small"));
		return tab.add(tempTable).width(100).growX().pad(8);
	}

	private Separator createMatchStatsSeparator() {
		Separator separator = new Separator();
		separator.getColor().set(1f, 1f, 1f, 0.3f);
		return separator;
	}

	private VisTextButton addButton(HorizontalGroup hg, String text, Callback c) {
		VisTextButton button = App.createTextButton(App.getString(text), "btn_white_gray", c);
		hg.addActor(button);
		return button;
	}

	/**
	 * Copies the skin's "small" label style before setting a tinted background, so the shared skin
	 * style is left unchanged.
	 */
	private Label.LabelStyle createLabelStyle(int tintColor) {
		Label.LabelStyle st = new Label.LabelStyle(VisUI.getSkin().get("small", Label.LabelStyle.class));
		st.background = ((NinePatchDrawable) App.getDrawable("rect")).tint(new Color(tintColor));
		return st;
	}

	private void addStatsRow(PlayerProfile.GameRecord r, int i) {
		Label.LabelStyle st = i % 2 != 0 ? oddStyle : evenStyle;

		statsTable.row();
		// Game code and currency are looked up as localised strings under ZONENAME. and
		// MONEY_UNIT. prefixes. The leading space keeps left-aligned text off the cell edge, and
		// numbers get a trailing space on the right for the same reason.
		addStatsCell(" " + App.getString("ZONENAME." + r.gameCode), st, Align.left).growX();
		addStatsSeparator();
		addStatsCell(" " + App.getString("MONEY_UNIT." + r.currency), st, Align.left).growX();
		addStatsSeparator();
		addStatsCell(StringUtil.format(r.win, "#,###") + " ", st, Align.right).growX();
		addStatsSeparator();
		addStatsCell(StringUtil.format(r.draw, "#,###") + " ", st, Align.right).growX();
		addStatsSeparator();
		addStatsCell(StringUtil.format(r.lose, "#,###") + " ", st, Align.right).growX();
		addStatsSeparator();
		addStatsCell(StringUtil.format(r.score, "#,###") + " ", st, Align.right).growX();
		addStatsSeparator();

		// The level cell is a small table: an empty growing cell pushes the number and level icon
		// right, an 8-wide cell leaves an end gap, and the row style's background keeps the
		// striping continuous.
		VisTable temp = new VisTable();
		temp.add().growX();
		temp.add(new VisLabel(StringUtil.format(r.level, "#,###"), "small"));
		temp.add(new VisImage(App.getLevelDrawable(r.level))).padLeft(8);
		temp.add().width(8);
		temp.background(st.background);
		statsTable.add(temp).height(40).growX();
	}

	private Cell<?> addStatsCell(String text, Label.LabelStyle st, int align) {
		VisLabel lbl = new VisLabel(text, st);
		lbl.setAlignment(align);
		return statsTable.add(lbl).height(40);
	}

	private Cell<?> addStatsHeaderCell(String key) {
		VisLabel lbl = new VisLabel(App.getString("GAME_RECORD." + key), headerStyle);
		lbl.setAlignment(Align.center);
		return statsTable.add(lbl).height(48).growX();
	}

	private void addStatsSeparator() {
		Separator s = new Separator();
		s.getColor().set(1f, 1f, 1f, 0.3f);
		// The negative left padding pulls each separator back one unit so it overlaps the
		// preceding cell's edge.
		statsTable.add(s).padLeft(-1).width(1).growY();
	}

	/**
	 * Adds an icon-and-label row spanning three columns and returns its cell, or null when the
	 * value is optional and empty. Empty values are greyed, values with a url get a distinct
	 * colour and open the url on click, and other values use the default colour.
	 */
	private Cell<?> addAttr(VisTable tab, String icon, String value, final String url, boolean required) {
		if (!required && (value == null || value.isEmpty()))
			return null;

		int color = value == null || value.isEmpty() ? 0xCCCCCCCC : url == null || url.isEmpty() ? -1
				: 0xFFFF88FF;

		// Values over 90 characters are cut to 88 plus "..", so a 120-character message shows as
		// exactly 90 characters; NOT_AVAILABLE text is passed as the fallback for a missing value.
		Cell<?> tempCell = UI.addIconLabel(tab, icon, 0xDEFFFF, StringUtil.nvlEx(value == null || value.length() <= 90 ? value : (value.substring(0, 88) + "..")
				, App.getString("NOT_AVAILABLE")), color).colspan(3).growX();

		VisLabel lbl = ((VisLabel) tempCell.getActor());
		// Wrapping lets long messages break across lines inside the growX cell instead of widening
		// the table.
		lbl.setWrap(true);

		tab.row();

		if (url != null && !url.isEmpty())
			App.addClickCallback(lbl, new Callback() {
				@Override
				public void call() throws Exception {
					App.openCustomizedURI(url);
				}
			});

		return tempCell;
	}

	private boolean isInZone() {
		// Zone mode is on for any non-null, non-empty gameId.
		return gameId != null && !gameId.isEmpty();
	}

	/**
	 * Rebuilds the panel from the existing sub-tables. The side-by-side arrangement is used only
	 * in landscape outside a zone; every other case stacks the info above the detail table.
	 */
	protected void layoutUI(boolean isPostInvalidation) {
		clearChildren();

		if (App.landscapeMode && !isInZone()) {
			VisTable info = new VisTable();
			info.add(avatarImage).top().size(96, 96).padRight(24).padBottom(24);
			info.add(baseInfoTable).growX().padBottom(12).row();
			info.add(attrTable).colspan(2).padLeft(0).width(isInZone() ? 440 : 400).growY();

			add(info).pad(isInZone() ? 12 : 88, 12, 12, 0).growY();
			Cell<?> cell = add(detailTable).pad(isInZone() ? 12 : 88, 12, 12, 12).top().grow();

			if (isInZone())
				cell.width(380).height(437);
		} else {
			VisTable info = new VisTable();
			Cell<?> temp = info.add(avatarImage).size(96, 96);
			temp.pad(12, 36, 12, 12).row();
			info.add(baseInfoTable).padLeft(12).growX();

			add(info).pad(12).width(240).fillY().top();
			add(attrTable).pad(12).padLeft(0).width(isInZone() ? 312 : 364).fillY().top().row();

			add(detailTable).colspan(2).pad(12).padTop(0).top().grow();
		}

		row();

		buttonContainer.clearChildren();
		HorizontalGroup hg = new HorizontalGroup().grow().space(4);
		buttonContainer.add(hg);

		if (App.instance.cPlayer.getId() != profile.getPlayerId()) {
			friendButton = addButton(hg, "", new Callback() {
				@Override
				public void call() throws Exception {
					// The request type comes from the current friendship state: DELETE when
					// already friends, CREATE otherwise, with the player's id and name as payload.
					OutboundMessage msg = new OutboundMessage("FRIEND." + (profile.isFriendOfCPlayer() ? "DELETE" : "CREATE"));

					msg.writeLong(profile.getPlayerId());
					msg.writeString(profile.getFullName());

					App.send(msg, new ResponseProcessor() {
						@Override
						public void process(InboundMessage msg) throws Exception {
							// Local state flips only inside the response handler, so the caption
							// and any listener change only after the server has answered.
							profile.toggleFriendOfCPlayer();
							updateFriendButtonCaption();
							if (profile.getFriendStatusCallback() != null) {
								profile.getFriendStatusCallback().call(profile.isFriendOfCPlayer());
							}
						}
					}, true, true);
				}
			});

			// The button is created with empty text, so the caption is set here from the current
			// friendship state.
			updateFriendButtonCaption();
			addButton(hg, "SEND_MESSAGE", new IMCallback(profile));
			addButton(hg, "TRANSFER", new TransferCallback(profile.getPlayerId(), profile.getFullName()));
			addButton(hg, "REPORT_ABUSE", new ReportAbuseCallback(profile.getPlayerId(), profile.getFullName()));
		} else {
			addButton(hg, "CHANGE_PASSWORD", new ChangePasswordCallback());
			// In portrait the second own-profile button goes on a new row, to keep the button
			// strip narrow.
			if (!App.landscapeMode) {
				buttonContainer.row();
				hg = new HorizontalGroup().grow().space(4);
				buttonContainer.add(hg);
			}
			addButton(hg, "CHANGE_AVATAR", new BuyAvatarCallback());
		}

		// The current place can append further buttons to the last group, which in portrait is the
		// second row.
		UI.currentPlace.fillPlayerProfileContextButton(hg, profile.getPlayerId(), profile.getFullName());
		add(buttonContainer).center().pad(12).colspan(2);
	}

	private void updateFriendButtonCaption() {
		// The caption shows the action a click will take, "FRIEND.DELETE" or "FRIEND.ADD", so it
		// must be refreshed after every toggle.
		friendButton.setText(App.getString("FRIEND." + (profile.isFriendOfCPlayer() ? "DELETE" : "ADD")));
	}
}
