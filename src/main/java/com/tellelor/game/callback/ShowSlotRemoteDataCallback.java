/*
 * Opens a dialog, titled from the command, that shows a remote data list for this slot. The
 * request code is the slot's upper-case code, a dot and the command. Each request writes the star
 * currency byte before the base parameters. Loading starts inside createUI; a failure goes to
 * App.handleException, and the panel is added at 880 by 520 either way.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.widget.VisTable;

public class ShowSlotRemoteDataCallback implements Callback {
    private final SlotPanel slotPanel;
    private final String command;

    public ShowSlotRemoteDataCallback(SlotPanel slotPanel, String command) {
        this.slotPanel = slotPanel;
        this.command = command;
    }

    @Override
    public void call() throws Exception {
        final AppDialog dialog = new AppDialog(App.getString("SLOT." + command), true) {
            @Override
            protected void createUI(Table contentTable) {
                String bigCommand = slotPanel.getUpperCaseCode() + "." + command;
                RemoteDataPanel panel = new RemoteDataListPanel(new VisTable(), bigCommand) {
                    @Override
                    protected void fillRequestParameter(OutboundMessage outbound) throws Exception {
                        // The currency byte is written before the base class's parameters, so the
                        // receiving side reads it first.
                        outbound.writeByte((byte)App.CURRENCY_STAR);
                        super.fillRequestParameter(outbound);
                    }
                };
                try {
                    panel.loadData();
                } catch (Exception e) {
                    App.handleException(e);
                }
                contentTable.add(panel).size(880, 520);
            }
        };
        App.showDialog(dialog);
    }
}
