package com.tellelor.game.core;

import com.tellelor.game.callback.Callback;

/**
 * A command offered in a state, shown as a button at its position. A non-null action runs locally
 * instead of sending the code to the server.
 */
public class StateCommand {
	public byte position;
	public String code;
	public String name;
	public boolean waitResult;
	public boolean fillBoardState;
	public boolean takeConfirmation;
	public Callback action;

	public StateCommand(byte position, String code, String name) {
		this.position = position;
		this.code = code;
		this.name = name;
	}
}
