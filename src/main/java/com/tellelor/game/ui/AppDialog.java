/*
 * Base class for the game's dialogs. The first time the dialog is put on a stage, it builds its
 * content through the subclass's createUI. After that, resize either rebuilds the content or only
 * recenters the window. Buttons added with addButton are tied to their text key, and when
 * VisDialog reports a click through result, the callback stored under that key runs, with any
 * exception handed to App.handleException.
 */
package com.tellelor.game.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.callback.Callback;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.HashMap;
import java.util.Map;

public abstract class AppDialog extends VisDialog implements AppResizeAware {

    protected final Map<Object, Callback> callbackMap = new HashMap<>();
    /**
     * Set once the first stage assignment has built the content, so later stage changes, removal
     * included, do not build it again.
     */
    private boolean uiCreated = false;

    public AppDialog(String title) {
        super(title);
    }

    public AppDialog(String title, String windowStyleName) {
        super(title, windowStyleName);
    }

    public AppDialog(String title, Window.WindowStyle windowStyle) {
        super(title, windowStyle);
    }

    public AppDialog(String title, boolean closeButton, boolean modal, boolean movable) {
        super(title);
        UI.applyDialog(this, closeButton, modal, movable);
        getTitleLabel().setColor(new Color(0xE7BB41FF));
    }

    public AppDialog(String title, boolean isLandscapeMode) {
        super(title.toUpperCase());
        // The landscape flag is passed in the argument that the four-argument constructor fills
        // with modal.
        UI.applyDialog(this, true, isLandscapeMode, true);
    }

    @Override
    protected void setStage(Stage stage) {
        super.setStage(stage);

        if (!uiCreated) {
            resize(true);
            uiCreated = true;
        }
    }

    @Override
    public void resize(boolean recreate) {
        // Without recreate, only the position is refreshed. With recreate, both tables are emptied
        // before createUI so a rebuild does not stack duplicate widgets.
        if (!recreate) {
            centerWindow();
            return;
        }
        Table table = getContentTable();
        table.clearChildren();
        getButtonsTable().clearChildren();
        createUI(table);
        pack();
        centerWindow();
    }

    public void addButton(String text, int type, Callback callback) {
        addButton(text, type, 160, callback);
    }

    public void addButton(String text, int type, int width, Callback callback) {
        String style = null;
        // Type 0 gives blue, 1 gives yellow, and any other value gives purple.
        switch (type) {
            case 0: {
                style = "btn_blue";
                break;
            }
            case 1: {
                style = "btn_yellow";
                break;
            }
            default: {
                style = "btn_purple";
                break;
            }
        }
        VisTextButton button = new VisTextButton(App.getString(text), style);
        getButtonsTable().add(button).width(width).height(61);
        // result receives the untranslated key, not the shown label, so callbacks are looked up by
        // key. A second button with the same key replaces the earlier callback.
        setObject(button, text);
        if (callback != null) {
            callbackMap.put(text, callback);
        }
    }

    @Override
    protected void result(Object object) {
        Callback callback = callbackMap.get(object);
        if (callback != null) {
            try {
                callback.call();
            } catch (Exception ex) {
                App.handleException(ex);
            }
        }
    }

    protected abstract void createUI(Table table);

}
