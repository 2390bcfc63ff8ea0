/*
 * Sends a SEND_OTP_AUTO request with no parameters and tells the user the OTP has been sent.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.network.InboundMessage;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.network.ResponseProcessor;

public class GetOtpCallback implements Callback {
    @Override
    public void call() throws Exception {
        OutboundMessage req = new OutboundMessage("SEND_OTP_AUTO");
        App.send(req, new ResponseProcessor() {
            @Override
            public void process(InboundMessage r) throws Exception {
                // The alert runs only inside the response handler, so nothing is shown until the
                // server answers.
                UI.alert(App.getString("OTP_HAS_BEEN_SENT"), 0);
            }
        }, true, true);
    }
}
