/*
 * Lets the player send free-text feedback. createUI places a text area with an OK button bound to
 * call() and a cancel button. call() sends the text in a FEEDBACK message, and the server's reply
 * shows a success alert and closes the dialog.
 */
package com.tellelor.game.place;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisTextArea;

public class FeedbackDialog extends AppDialog implements Callback {
	private VisTextArea feedBackInput;

	public FeedbackDialog() {
		super(App.getString("FEEDBACK"), false);
		feedBackInput = new VisTextArea("");
		feedBackInput.setMessageText(App.getString("FEEDBACK.INPUT"));
	}

	@Override
	protected void createUI(Table table) {
		// In landscape mode the text area is 640 pixels wide, otherwise 540; the height is 240 in
		// both cases.
		table.add(feedBackInput).width(App.landscapeMode ? 640 : 540).height(240).fillX().growX();
		addButton("OK", 1, this);
		addButton("CANCEL", 0, null);
	}

	@Override
	public void call() throws Exception {
		cancel();
		// There is no validation here, so the text is sent exactly as typed, even when empty.
		try {
			OutboundMessage outbound = new OutboundMessage("FEEDBACK");
			outbound.writeString(feedBackInput.getText());
			App.send(outbound, new ResponseProcessor() {
				@Override
				public void process(InboundMessage inbound) throws Exception {
					// Nothing is read from the reply; its arrival alone counts as success.
					UI.alert(App.getString("FEEDBACK.SUCCESS"), UI.ALERT_GENERAL);
					hide();
				}
			}, true, true);
		} catch (Exception e) {
			App.handleException(e);
		}
	}
}
