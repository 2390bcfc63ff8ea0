package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Opens an address: vh:// links inside the app, anything else in the browser.
 */
public class OpenUrlCallback implements Callback {
    private final String url;

    public OpenUrlCallback(String url) {
        this.url = url;
    }

    @Override
    public void call() throws Exception {
        // Addresses from the app data are missing until that request has answered.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        App.openCustomizedURI(url);
    }
}
