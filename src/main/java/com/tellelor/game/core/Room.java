package com.tellelor.game.core;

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
