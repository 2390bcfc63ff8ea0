package com.tellelor.game.core;

import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.place.Place;
import com.tellelor.game.place.RemotePlace;
import com.tellelor.game.ui.ChatBox;

/**
 * A place without UI of its own whose children are tables.
 */
public class Room extends RemotePlace {
	public Room(String name, Place parent) {
		super(name, parent);
	}

	@Override
	protected void layoutUI(boolean zoomMode) {
	}

	@Override
	public boolean hasUI() {
		return false;
	}

	/**
	 * A room chosen from the zone's room list opens under the zone's screen, so leaving it from
	 * there leaves the zone too; a table's close passes through as before.
	 */
	@Override
	public void close(final Callback callback, boolean silent) throws Exception {
		if (silent || UI.currentVisiblePlace != getParent()) {
			super.close(callback, silent);
			return;
		}
		requestEnterParent(new Callback() {
			@Override
			public void call() throws Exception {
				place_close(null, true);
				getParent().close(callback, false);
			}
		});
	}

	@Override
	public Place createChildPlace(String name) {
		Zone zone = findZone();
		// Tables come from the enclosing zone's tb, so a zone ancestor is required.
		return zone.tb.createTable(name, this);
	}

	/**
	 * A room's lines show on its zone's screen, which stays on show while the player is in the room.
	 */
	@Override
	public void showBroadcastMessage(long senderId, String sender, String message, int cmd) throws Exception {
		getParent().showBroadcastMessage(senderId, sender, message, cmd);
	}

	@Override
	public byte getChatChannel() {
		return ChatBox.CHANNEL_ROOM;
	}

	@Override
	public String getHeadLineChannel() {
		return null;
	}
}
