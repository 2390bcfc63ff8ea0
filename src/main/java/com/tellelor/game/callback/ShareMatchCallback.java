package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Shares a match replay link through Facebook, built from the server HTTP URL as
 * "/replay.jsp?pk=<transId>&gameId=<gameId>". It does nothing without a Facebook authenticator.
 */
public class ShareMatchCallback implements Callback {
    private final long transId;
    private final String gameId;

    public ShareMatchCallback(long transId, String gameId) {
        this.transId = transId;
        this.gameId = gameId;
    }

    @Override
    public void call() throws Exception {
        if (App.instance.getFacebookAuthenticator() == null) return;

        String path = App.instance.getServerHttpURL() + "/replay.jsp?pk=" + transId + "&gameId=" + gameId;

        App.instance.getFacebookAuthenticator().shareLink(path, "");
    }
}
