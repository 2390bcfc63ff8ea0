/*
 * Opens a dialog holding a RemoteDataGridPanel of scratch cards loaded by a "LIST_SCRATCH_CARD"
 * request that carries the quantity. Each grid item starts with a "PUBLISHER" label, and the data
 * loads as the dialog builds its UI.
 */
package com.tellelor.game.callback;

import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.tellelor.game.App;
import com.tellelor.game.network.OutboundMessage;
import com.tellelor.game.ui.AppDialog;
import com.tellelor.game.ui.RemoteDataGridPanel;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

public class ListScratchCardCallback implements Callback {
    private String caption;
    private byte quantity;

    public ListScratchCardCallback(String caption, byte quantity) {
        this.caption = caption;
        this.quantity = quantity;
    }

    @Override
    public void call() throws Exception {
        // A null or empty caption falls back to the localized "LIST_SCRATCH_CARD" title.
        String title = caption != null && !caption.isEmpty() ? caption : App.getString("LIST_SCRATCH_CARD");

        
		App.showDialog(new AppDialog(title, true) {
			RemoteDataGridPanel panel = new RemoteDataGridPanel(new VisTable(), "LIST_SCRATCH_CARD", 3) {
				@Override
				protected void fillRequestParameter(OutboundMessage req) throws Exception {
					// The byte quantity is widened to a short, so the value sent is within
					// -128..127.
					req.writeShort((short) quantity);
				}

				@Override
				public Table createItem() {
					// Each item opens with a "PUBLISHER" label spanning two columns, placed above
					// the item's data attributes.
					Table t = super.createItem();
					t.add(new VisLabel(App.getString("PUBLISHER"), "b-medium")).padBottom(16).colspan(2).row();
					return t;
				}

				@Override
				protected Cell addDataAttr(Table item, Object[] data, int rowIndex, int colIndex) {
					Cell cell = super.addDataAttr(item, data, rowIndex, colIndex);
					// After the attribute at column index 1, the item gets 40 px of bottom
					// padding, a growing empty cell and a row break.
					if (colIndex == 1) {
						cell.padBottom(40);
						item.add().grow().row();
					}
					return cell;
				}
			};

			@Override
			protected void createUI(Table table) {
				getButtonsTable().pad(0);
				table.pad(0);
				table.add(panel).width(864).height(400);
				// Data loads after the panel is added; a failure goes to App.handleException
				// instead of escaping createUI.
				try {
					panel.loadData();
				} catch (Exception ex) {
					App.handleException(ex);
				}
			}
		});
    }
}
