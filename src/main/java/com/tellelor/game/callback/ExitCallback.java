/*
 * Closes the current place by calling close(null, false).
 */
package com.tellelor.game.callback;

import com.tellelor.game.UI;

public class ExitCallback implements Callback {

    @Override
    public void call() throws Exception {
        UI.currentPlace.close(null, false);
    }

}
