/*
 * Fetches the help text for one high-low bet type from the server and shows it in an instruction
 * dialog. The type byte given at construction is the only request parameter. The single string in
 * the reply becomes the dialog's body.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisLabel;

public class ShowHighLowHelpCallback implements Callback {
	private byte type;

	public ShowHighLowHelpCallback(byte type) {
		this.type = type;
	}

	@Override
	public void call() throws Exception {
		OutboundMessage msg = new OutboundMessage("HL_BET.GET_HELP_CONTENT");
		msg.writeByte(type);
		App.send(msg, new ResponseProcessor() {
			@Override
			public void process(InboundMessage msg) throws Exception {
				String content = msg.readString();
				App.showDialog(new AppDialog(App.getString("INSTRUCTION"),
						true) {

					@Override
					protected void createUI(Table tab) {
						getButtonsTable().pad(0);
						VisLabel text = new VisLabel();
						// Wrapping lets the label break long text to the 880-wide pane, so the
						// pane scrolls only vertically.
						text.setWrap(true);
						text.setText(content);

						tab.add(new ScrollPane(text)).width(880)
								.height(520);
						tab.padBottom(60).padTop(40);
					}
				});
			}
		}, true, true);
	}
}
