/*
 * Shows a new TopRichDialog each time it is called.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.TopRichDialog;

public class ShowTopRichCallback implements Callback {
    @Override
    public void call() throws Exception {
        App.showDialog(new TopRichDialog());
    }
}
