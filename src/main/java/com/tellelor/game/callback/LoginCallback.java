/*
 * Stores the login choice in the "login" preferences, then logs in by nickname. When rememberMe is
 * set, the nickname and password are saved encrypted; otherwise both are removed and the flag is
 * stored as false.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.tellelor.game.App;

public class LoginCallback implements Callback {
    private final String userName;
    private final String password;
    private final boolean rememberMe;

    public LoginCallback(String userName, String password, boolean rememberMe) {
        this.userName = userName;
        this.password = password;
        this.rememberMe = rememberMe;
    }

    @Override
    public void call() throws Exception {
        Preferences pref = Gdx.app.getPreferences("login");
        if (rememberMe) {
            // Both values pass through the app's crypto before they are written to preferences.
            pref.putString("nickName", App.instance.getCrypto().encrypt(userName));
            pref.putString("password", App.instance.getCrypto().encrypt(password));
            pref.putBoolean("rememberMe", true);
        } else {
            pref.remove("nickName");
            pref.remove("password");
            pref.putBoolean("rememberMe", false);
        }
        // The preferences are flushed before the login call, so the remember choice is written
        // first.
        pref.flush();

        App.instance.loginByNickName(userName, password);
    }
}
