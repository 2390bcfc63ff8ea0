/*
 * Shows a top-score dialog for the game id given at construction; each call creates a new dialog
 * for that same id.
 */
package com.tellelor.game.callback;

import com.tellelor.game.App;
import com.tellelor.game.place.TopScoreDialog;

public class ShowTopScoreCallback implements Callback {

    private String gameId;

    public ShowTopScoreCallback(String gameId) {
        this.gameId = gameId;
    }

    @Override
    public void call() throws Exception {
        App.showDialog(new TopScoreDialog(gameId));
    }
}
