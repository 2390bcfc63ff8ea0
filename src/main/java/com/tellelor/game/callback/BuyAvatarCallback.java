package com.tellelor.game.callback;

import com.tellelor.game.App;

/**
 * Changes the own avatar to a picture chosen on the device, uploaded with BUY_AVATAR.
 */
public class BuyAvatarCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.instance.uploadAvatar(false, null);
    }
}
