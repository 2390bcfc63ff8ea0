/*
 * Opens a new FeedbackDialog each time the callback fires.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.FeedbackDialog;

public class FeedbackCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new FeedbackDialog());
    }
}
