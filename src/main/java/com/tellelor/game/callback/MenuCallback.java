package com.tellelor.game.callback;

import com.tellelor.game.UI;

/**
 * Shows the current place's menu.
 */
public class MenuCallback implements Callback {
    @Override
    public void call() throws Exception {
        UI.currentPlace.showMenu();
    }
}
