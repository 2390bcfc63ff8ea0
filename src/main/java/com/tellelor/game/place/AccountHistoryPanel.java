package com.tellelor.game.place;

import com.tellelor.game.App;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.kotcrab.vis.ui.widget.VisTable;

/**
 * The current player's account history in one currency, paged in from the server as the list is
 * scrolled down.
 */
public class AccountHistoryPanel extends RemoteDataListPanel {
    private final int currency;

    public AccountHistoryPanel(int currency) {
        super(new VisTable(), "LIST_ACCOUNT_HISTORY");
        this.currency = currency;
        // A failed request is reported and the tab shows an empty list.
        try {
            loadData();
        } catch (Exception e) {
            App.handleException(e);
        }
    }

    @Override
    protected void fillRequestParameter(OutboundMessage request) throws Exception {
        // The currency byte comes before the paging parameters.
        request.writeByte((byte) currency);
        super.fillRequestParameter(request);
    }
}
