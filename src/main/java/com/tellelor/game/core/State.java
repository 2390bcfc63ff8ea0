package com.tellelor.game.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One state of a table's server-defined state machine and the commands it offers. The table fills
 * commandsByPosition from commands once all states are loaded.
 */
public class State {
	public byte id;
	public String code;
	public byte type;
	public List<StateCommand> commands = new ArrayList<StateCommand>();
	public Map<Byte, List<StateCommand>> commandsByPosition;

	public State(byte id, String code, byte type) {
		this.id = id;
		this.code = code;
		this.type = type;
	}
}
