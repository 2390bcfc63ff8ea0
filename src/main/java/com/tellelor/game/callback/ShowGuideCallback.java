package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.util.StringUtil;
import com.kotcrab.vis.ui.widget.VisLabel;

/**
 * The header help button: asks the server for the rules of the game (GET_HELP_CONTENT, Ascii game
 * name, "" for the general guide; reply String text) and shows them in a scrollable instruction
 * dialog.
 */
public class ShowGuideCallback implements Callback {
    private final String gameName;

    public ShowGuideCallback(String gameName) {
        this.gameName = gameName;
    }

    @Override
    public void call() throws Exception {
        OutboundMessage msg = new OutboundMessage("GET_HELP_CONTENT");
        msg.writeAscii(StringUtil.nvl(gameName, ""));
        App.send(msg, new ResponseProcessor() {
            @Override
            public void process(InboundMessage msg) throws Exception {
                final String content = msg.readString();
                App.showDialog(new AppDialog(App.getString("INSTRUCTION"), true) {
                    @Override
                    protected void createUI(Table tab) {
                        getButtonsTable().pad(0);
                        VisLabel text = new VisLabel(content);
                        text.setWrap(true);
                        tab.add(new ScrollPane(text)).width(880).height(520);
                        tab.padBottom(60).padTop(40);
                    }
                });
            }
        }, true, true);
    }
}
