/*
 * Opens a remote-data dialog listing merchants from a "LIST_MERCHANT" request, with custom cells.
 * Facebook columns show an icon that opens facebook.com/<cell text>. The column with an empty name
 * shows an action button labelled actionName. All other columns are centred. A "FACEBOOK" header
 * is shortened to "FB", and the cell check accepts both names.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.tellelor.game.App;
import com.tellelor.game.UI;
import com.tellelor.game.ui.RemoteDataDialog;
import com.tellelor.game.ui.RemoteDataListPanel;
import com.tellelor.game.ui.RemoteDataPanel;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.VisImage;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class ListMerchantCallback implements Callback {
    private ArgCallback<String> callback;
    private String actionName;

    public ListMerchantCallback(String actionName, ArgCallback<String> callback) {
        this.callback = callback;
        this.actionName = actionName;
    }

    @Override
    public void call() throws Exception {
        String title = App.getString("LIST_MERCHANT");

        // A new style copied from the skin's btn_blue with the "tiny" font, so the skin's own
        // style keeps its font; it is built once per call and shared by every row's button.
        final VisTextButton.VisTextButtonStyle btStyle = new VisTextButton.VisTextButtonStyle(VisUI.getSkin().get("btn_blue", VisTextButton.VisTextButtonStyle.class));
        btStyle.font = VisUI.getSkin().getFont("tiny");

        App.showDialog(new RemoteDataDialog(title, new RemoteDataListPanel(new VisTable(), "LIST_MERCHANT") {

            @Override
            protected void addHeaderCell(String colTitle) {
                // Header text only; the data-cell check below matches "FACEBOOK" and "FB" alike,
                // so the renamed column still gets the icon.
                if (colTitle.equalsIgnoreCase("FACEBOOK")) {
                    colTitle = "FB";
                }
                super.addHeaderCell(colTitle);
            }

            @Override
            protected Cell addDataCell(Object[] row, int rIdx, int cIdx, RemoteDataPanel.Column column, String text, int align) {
                if ("FACEBOOK".equalsIgnoreCase(column.name) || "FB".equalsIgnoreCase(column.name)) {
                    Label.LabelStyle labelStyle = getCellLabelStyle(row, rIdx, cIdx);

                    VisImage btn = new VisImage("ic_facebook");
                    final String url = "https://www.facebook.com/" + text;
                    UI.addClickCallback(btn, new OpenUrlCallback(url));

                    VisTable wrap = new VisTable();
                    // The wrapper takes the background of the row's label style, so the icon cell
                    // matches the other cells in its row.
                    wrap.background(labelStyle.background);

                    wrap.add(btn).size(48).padRight(8);
                    // Added straight to contentTable, so formatCell is called here to apply the
                    // column's formatting to the custom cell.
                    Cell cell = contentTable.add(wrap);
                    formatCell(cell, cIdx, column);
                    return cell;
                }
                // column.name must not be null here, because equals is called on it.
                if (column.name.equals("")) {
                    Label.LabelStyle labelStyle = getCellLabelStyle(row, rIdx, cIdx);

                    VisTextButton btn = new VisTextButton(actionName, btStyle);
                    UI.addClickCallback(btn, new Callback() {
                        @Override
                        public void call() throws Exception {
                            if (callback != null) {
                                // row[2] must hold a String, or the cast throws.
                                callback.call((String) row[2]);
                            }
                            // The window closes after the callback, even when callback is null; if
                            // the callback throws, the close is skipped.
                            UI.closeLastWindow();
                        }
                    });

                    VisTable wrap = new VisTable();
                    wrap.background(labelStyle.background);
                    wrap.add(btn).width(120).height(48);
                    Cell cell = contentTable.add(wrap);
                    formatCell(cell, cIdx, column);
                    return cell;
                } else {
                    // Other columns are always centred, whatever alignment was passed.
                    return super.addDataCell(row, rIdx, cIdx, column, text, Align.center);
                }
            }
        }));
    }
}
