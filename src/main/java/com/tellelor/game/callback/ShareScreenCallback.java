package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Delegates to App.instance.shareScreen().
 */
public class ShareScreenCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.instance.shareScreen();
    }
}
