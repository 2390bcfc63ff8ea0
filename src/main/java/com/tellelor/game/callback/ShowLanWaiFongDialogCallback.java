/*
 * Opens a new LanWaiFongDialog each time it is called, with no request or arguments.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.LanWaiFongDialog;

public class ShowLanWaiFongDialogCallback implements Callback {

	public ShowLanWaiFongDialogCallback() {
	}

	@Override
	public void call() throws Exception {
		App.showDialog(new LanWaiFongDialog());
	}

}
