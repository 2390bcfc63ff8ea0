/*
 * Lets the current player send chips to another player in three chained steps: an amount prompt,
 * then a yes/no confirmation, then a TRANSFER request to the server, each step running inside the
 * previous step's callback.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.core.BetDialog;
import com.tellelor.game.network.DefaultResponseHandler;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.util.StringUtil;

public class TransferCallback implements Callback {
    private Long playerId;
    private String fullName;

    public TransferCallback(Long playerId, String fullName) {
        this.playerId = playerId;
        this.fullName = fullName;
    }

    @Override
    public void call() throws Exception {
        long maxTransferAmount = App.getCPlayer().getChipBalance();
        BetDialog.prompt(App.getString("TRANSFER.AMOUNT"), 0L, 0L, maxTransferAmount, 100, new ArgCallback<Long>() {
            @Override
            public void call(Long arg) throws Exception {
                // A cancelled or non-positive amount ends the flow without asking for
                // confirmation.
                if (arg == null || arg <= 0) return;

                // Fills the localized template's $account$ and $amount$ placeholders with the
                // recipient name and the formatted amount.
                String message = StringUtil.replaceAll(App.getString("TRANSFER.CONFIRM"), "$account$", fullName);
                message = StringUtil.replaceAll(message, "$amount$", StringUtil.formatMoney(arg));
                UI.confirm(message, "YES", "NO", new Callback() {
                    @Override
                    public void call() throws Exception {
                        OutboundMessage out = new OutboundMessage("TRANSFER");
                        // The recipient id is written before the amount, so the reader must take
                        // the two longs in that order.
                        out.writeLong(playerId);
                        out.writeLong(arg);
                        App.send(out, new DefaultResponseHandler(), true, true);
                    }
                });
            }
        });
    }
}
