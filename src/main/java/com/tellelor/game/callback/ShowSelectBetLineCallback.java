/*
 * Opens a dialog that shows every bet line of the slot panel as a button, five to a row, with four
 * preset buttons below: all lines, even ids, odd ids and none. The lines are copied into a TreeMap
 * so the buttons come out in ascending id order. createUI stores the button list in a field so
 * that each preset callback can reach the same buttons. Each preset calls cancel() and then, for
 * each button, sets the checked state and calls onStateChanged. The slot panel supplies the window
 * style and formats the dialog before it is shown.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.tellelor.game.App;
import com.tellelor.game.core.slot.BetLine;
import com.tellelor.game.core.slot.BetLineButton;
import com.tellelor.game.core.slot.SlotPanel;
import com.tellelor.game.ui.AppDialog;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeMap;

public class ShowSelectBetLineCallback implements Callback {
    private final SlotPanel slotPanel;
    /**
     * Rebuilt each time createUI runs; the preset callbacks read it when they fire, so they act on
     * the buttons of the dialog built most recently.
     */
    private LinkedList<BetLineButton> betLinesButton;

    public ShowSelectBetLineCallback(SlotPanel slotPanel) {
        this.slotPanel = slotPanel;
    }

    @Override
    public void call() throws Exception {
        Window.WindowStyle windowStyle = slotPanel.createSelectBetLineDialogStyle();
        AppDialog dialog = new AppDialog(App.getString("SLOT.SELECT_LINE"), windowStyle) {
            @Override
            protected void createUI(Table contentTable) {

                // Copying into a TreeMap sorts by Byte id, so a source map holding ids 3, 1, 2
                // gives buttons in the order 1, 2, 3; Byte ordering is signed, so any negative id
                // would come first.
                TreeMap<Byte, BetLine> treeMap = new TreeMap<Byte, BetLine>(slotPanel.getBetLineById());
                Collection<BetLine> values = treeMap.values();
                int betLineCount = 0;
                betLinesButton = new LinkedList<BetLineButton>();

                for (BetLine betLine : values) {
                    BetLineButton betLineButton = slotPanel.createBetLineDialogButton(betLine);
                    betLinesButton.add(betLineButton);
                    contentTable.add(betLineButton).padRight(BetLineButton.POINT_SIZE + BetLineButton.PADDING * 4);

                    // The pre-increment counts the button just added, so a row ends after buttons
                    // 5, 10, 15 and so on; with 12 lines the last row holds 2 buttons.
                    if (++betLineCount % 5 == 0) {
                        contentTable.row();
                    }
                }

                addButton("SLOT.SELECT_ALL", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for(BetLineButton button : betLinesButton) {
                            button.setChecked(true);
                            // onStateChanged is called right after setChecked, so whatever it does
                            // sees the new state of that button.
                            button.onStateChanged();
                        }
                    }
                });
                addButton("SLOT.EVEN_LINE", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for(BetLineButton button : betLinesButton) {
                            // Only even ids stay checked and every other button is cleared; for
                            // ids 1 to 4, buttons 2 and 4 end up checked.
                            button.setChecked(button.betLine.id % 2 == 0);
                            button.onStateChanged();
                        }
                    }
                });
                addButton("SLOT.ODD_LINE", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for(BetLineButton button : betLinesButton) {
                            // The test uses != 0 rather than == 1, so a negative odd id, where -3
                            // % 2 is -1, still counts as odd.
                            button.setChecked(button.betLine.id % 2 != 0);
                            button.onStateChanged();
                        }
                    }
                });
                addButton("SLOT.RESELECT", new Callback() {
                    @Override
                    public void call() {
                        cancel();
                        for(BetLineButton button : betLinesButton) {
                            button.setChecked(false);
                            button.onStateChanged();
                        }
                    }
                });
            }

            // The same string is the key for both setObject and the callback map, and its
            // localized text, upper-cased, is the label; with a null callback the button is added
            // but no callback entry is stored.
            public void addButton(String buttonName, Callback callback) {
                VisTextButton button = slotPanel.createBetLineDialogSelectButton(App.getString(buttonName).toUpperCase());
                button.setText(App.getString(buttonName).toUpperCase());
                setObject(button, buttonName);

                if (callback != null) {
                    callbackMap.put(buttonName, callback);
                }
                getButtonsTable().add(button).size(150, 70);
            }
        };
        // Formatting is applied after the dialog is built and before it is shown.
        slotPanel.formatSelectBetLineDialog(dialog);
        App.showDialog(dialog);
    }
}
