package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;
import com.tellelor.game.ui.AppDialog;

/**
 * Asks the server for the game's help text, then shows the dialog a subclass builds from it. The
 * payouts the dialogs list come from the panel's cached game config.
 */
public abstract class ShowSlotHelpCallback implements Callback {
    protected SlotPanel slotPanel;

    public ShowSlotHelpCallback(SlotPanel slotPanel) {
        this.slotPanel = slotPanel;
    }

    @Override
    public void call() throws Exception {
        App.send(new OutboundMessage(slotPanel.getUpperCaseCode() + ".GET_HELP_CONTENT"), new ResponseProcessor() {
            @Override
            public void process(InboundMessage message) throws Exception {
                App.showDialog(createHelpDialog(message.readString()));
            }
        }, true, true);
    }

    public abstract AppDialog createHelpDialog(String htmlText);
}
