/*
 * A modal dialog that holds a RemoteDataPanel at a fixed 880×520 and starts its data load while
 * the UI is built; load errors go to App.handleException.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;

public class RemoteDataDialog extends AppDialog {
    private final RemoteDataPanel panel;

    public RemoteDataDialog(String title, RemoteDataPanel panel) {
        super(title, true);
        this.panel = panel;
    }

    @Override
    protected void createUI(Table content) {
        this.getButtonsTable().pad(0);
        content.pad(40);
        content.add(panel).width(880).height(520);
        try {
            panel.loadData();
        } catch (Exception e) {
            App.handleException(e);
        }
    }
}
